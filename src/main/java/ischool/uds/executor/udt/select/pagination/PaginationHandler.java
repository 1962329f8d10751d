package ischool.uds.executor.udt.select.pagination;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class PaginationHandler {

    private boolean _allowed = true;
    private int _maxPageSize = 100;
    private boolean _setup = false;

    public PaginationHandler(Element definition)
    {
        if (XmlUtil.hasElement(definition, "Pagination"))
        {
            Element pElement = XmlUtil.selectElement(definition, "Pagination");

            if (pElement.hasAttribute("Allow"))
            {
                _allowed = Boolean.parseBoolean(pElement.getAttribute("Allow"));
            }

            if (pElement.hasAttribute("MaxPageSize"))
            {
                _setup = true;
                try
                {
                    _maxPageSize =  Integer.parseInt(pElement.getAttribute("MaxPageSize"));
                }
                catch (Exception e)
                {
                    throw new RuntimeException("分頁設定資料型態錯誤: MaxPageSize必須設定成數字型態");
                }
            }
        }
    }


    public Element generatePagination(Element request)
    {
        if (XmlUtil.hasElement(request, "Pagination"))
        {
            if (!_allowed)
            {
                throw new RuntimeException("不允許分頁設定");
            }
            Element pagination = XmlUtil.selectElement(request, "Pagination");
            String ps = XmlUtil.getElementText(pagination, "PageSize");
            String sp = XmlUtil.getElementText(pagination, "StartPage");

            int pageSize = _maxPageSize;
            int startPage = 1;

            if(!ps.equals(""))
            {
                try
                {
                    pageSize = Integer.parseInt(ps);
                }
                catch(Exception ex)
                {
                    throw new RuntimeException("不合法的PageSize參數 :" + ps, ex);
                }
                if (pageSize < 1)
                {
                    throw new RuntimeException("PageSize必須大於等於1" + " :" + ps);
                }

                if (pageSize > _maxPageSize)
                {
                    throw new RuntimeException("Request 文件錯誤, PageSize不可超過:" + _maxPageSize);
                }
            }

            if (!sp.equals(""))
            {
                try
                {
                    startPage = Integer.parseInt(sp);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException("不合法的StartPage參數 :" + sp, ex);
                }
                if (startPage < 1)
                {
                    throw new RuntimeException("Request 文件錯誤, StartPage必須大於等於1" + " :" + sp);
                }
            }
            return pagination;
        }
        else
        {
            if (_setup)
            {
                Element paginationElement = XmlUtil.createElement("Pagination");
                Element psElement = paginationElement.getOwnerDocument().createElement("PageSize");
                psElement.setTextContent("" + _maxPageSize);
                paginationElement.appendChild(psElement);
                return paginationElement;
            }
            else
            {
                return null;
            }
        }
    }

    public boolean isAllowed() {
        return _allowed;
    }

    public int getMaxPageSize() {
        return _maxPageSize;
    }
}
