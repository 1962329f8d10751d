package ischool.dsa.interfaces;

/**
 * 以 Java 類別實作的服務，執行前以 setUp 取得服務環境。
 */
public interface IDocumentService
{
	void setUp(IServiceContext context);
}
