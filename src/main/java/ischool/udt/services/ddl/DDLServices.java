/*
 * Exposes schema-changing operations on user-defined tables as document service methods, each
 * driven by the XML request content and answering with an XML response. Every method opens a fresh
 * default connection, wraps it in an IDDLEngine from UDTFactory, runs one or a few engine calls
 * and closes the connection before returning. Several write operations switch off auto-commit so a
 * multi-step change commits or rolls back as one unit. Methods that create or import tables first
 * read the Owner and Sharer resources and pass them to the three-argument createDDL. The two
 * migrate methods read legacy tables and fields rows and either recreate the schema or copy rows
 * out of the legacy data table.
 */
package ischool.udt.services.ddl;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.FKCollection;
import ischool.udt.FieldInformation;
import ischool.udt.ForeignKeyInfo;
import ischool.udt.IDDLEngine;
import ischool.udt.TableInfoCollection;
import ischool.udt.TableInformation;
import ischool.udt.UDTFactory;
import ischool.udt.UniqueInformation;
import ischool.udt.command.ICommand;
import ischool.udt.command.parser.CommandParserProvider;
import ischool.udt.command.parser.ICommandParser;
import ischool.udt.exception.UDTException;
import ischool.udt.types.DataType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Each public method is one service operation; it reads this.request and this.resources and writes
 * this.response, all inherited from DocumentService, so the methods share no state of their own.
 */
public class DDLServices extends DocumentService
{
	/**
	 * 新增一個 Field
	 */
	public void addField()
	{
		// Every Field child of this element describes one column, and all of them go into the
		// single table named by TableName.
		Element req = this.request.getContent();

		// TableName Check
		String tableName = XmlUtil.getElementText(req, "TableName");
		// Trimming first means a whitespace-only TableName is rejected here, before any connection
		// is opened.
		if (tableName.trim().equals(""))
		{
			throw new DSAServiceException(this, "", "TableName 不可空白");
		}

		Connection connection = this.newDefaultConnection();
		// The engine is bound to this connection, so the DDL it issues runs inside the transaction
		// that is set up below.
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// With auto-commit off, every Field in the request forms one transaction: if the third
			// of three fields fails, the first two are rolled back too.
			connection.setAutoCommit(false);

			for (Element field : XmlUtil.selectElements(req, "Field"))
			{
				String fieldName = field.getAttribute("Name");
				// The type string is not checked with validType first, but this call sits inside
				// the try, so any exception from an unknown type still reaches the rollback.
				DataType type = DataType.valueOfUDT(field.getAttribute("DataType"));
				boolean indexed = Converter.toBoolean(field.getAttribute("Indexed"));
				boolean allowNull = Converter.toBoolean(field.getAttribute("AllowNull"), true);
				// DOM getAttribute returns an empty string rather than null when the attribute is
				// absent, so a field with no Default passes "" to the engine.
				String defaultValue = field.getAttribute("Default");

				ddl.addField(tableName, fieldName, type, indexed, allowNull, defaultValue);
			}

			// Commit runs only after the loop has added every field.
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			// Rolling back undoes any fields already added in this request before the failure is
			// rethrown as a service exception.
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AddField", "995", "新增Field失敗", ex);
		} finally
		{
			// The finally block closes the connection whether the loop succeeded or threw.
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void addForeignKey()
	{
		Element req = null;
		// Only the first ForeignKey child is used; ForeignKeyInfo.parse turns it into the key
		// definition.
		req = XmlUtil.selectElement(request.getContent(), "ForeignKey");
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = null;
		ddl = UDTFactory.createDDL(connection);
		try
		{
			// Parsing sits inside the try, so a malformed ForeignKey element fails through the
			// same rollback and AddForeignKey error as a failed engine call.
			ForeignKeyInfo info = ForeignKeyInfo.parse(connection, req);
			// Auto-commit is switched off only after parsing, immediately before the single engine
			// call it protects.
			connection.setAutoCommit(false);
			ddl.addForeignKey(info);
			connection.commit();
			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AddForeignKey", "995", "新增 Foreign Key 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * 移除一個 FK
	 */
	public void removeForeignKey()
	{
		Element req = request.getContent();

		String tableName = XmlUtil.getElementText(req, "TableName");
		// Neither name is checked for blank text here; both go to the engine unchanged.
		String foreignKeyName = XmlUtil.getElementText(req, "ForeignKeyName");
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			// A single engine call sits between setAutoCommit and commit, and the catch rolls it
			// back if it throws.
			ddl.removeForeignKey(tableName, foreignKeyName);
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("RemoveForeignKey", "995", "刪除 Foreign Key 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void alterFieldDataType()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		String fieldName = XmlUtil.getElementText(req, "FieldName");
		String datatype = XmlUtil.getElementText(req, "DataType");

		// All validation runs before a connection is opened, so a rejected request costs no
		// database work.
		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");
		if (fieldName.trim().equals(""))
			throw new DSAServiceException(this, "", "FieldName 不可空白");
		// The element is checked by presence after its text was read; an absent DataType element
		// is reported as blank rather than as an unsupported type.
		if (!XmlUtil.hasElement(req, "DataType"))
			throw new DSAServiceException(this, "", "DataType 不可空白");

		// Supported element text still fails here if validType does not accept it, and the message
		// echoes the rejected text.
		if (!DataType.validType(datatype))
			throw new DSAServiceException(this, "", "不支援的 DataType:" + datatype);

		// valueOfUDT is reached only for strings that validType accepted.
		DataType newType = DataType.valueOfUDT(datatype);

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			// Changing the type of one column is a single engine call committed on its own.
			ddl.alterFieldDataType(tableName, fieldName, newType);
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AlterFieldDataType", "995", "新增Field失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void alterFieldDropDefault()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		String fieldName = XmlUtil.getElementText(req, "FieldName");

		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");
		if (fieldName.trim().equals(""))
			throw new DSAServiceException(this, "", "FieldName 不可空白");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			// Drops the column default; the response is filled in first and ConnectionUtil.commit
			// runs last in the try.
			ddl.alterFieldDropDefault(tableName, fieldName);

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
			ConnectionUtil.commit(connection);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AlterFieldDropDefault", "995", "刪除預設值失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void alterFieldSetDefault()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		String fieldName = XmlUtil.getElementText(req, "FieldName");
		// The Default text is not validated; whatever the element holds goes to the engine as the
		// new default.
		String defaultValue = XmlUtil.getElementText(req, "Default");

		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");
		if (fieldName.trim().equals(""))
			throw new DSAServiceException(this, "", "FieldName 不可空白");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			// Same order as alterFieldDropDefault: engine call, response, then the commit helper.
			ddl.alterFieldSetDefault(tableName, fieldName, defaultValue);

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
			ConnectionUtil.commit(connection);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AlterFieldSetDefault", "995", "設定預設值失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void alterFieldAllowNull()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		String fieldName = XmlUtil.getElementText(req, "FieldName");
		// The value is parsed before the presence check below, but it is only used once that check
		// confirms an AllowNull element exists.
		boolean allowNull = Converter.toBoolean(XmlUtil.getElementText(req, "AllowNull"), true);

		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");
		if (fieldName.trim().equals(""))
			throw new DSAServiceException(this, "", "FieldName 不可空白");
		// An absent AllowNull element is rejected even though the parse above supplied a value for
		// it.
		if (!XmlUtil.hasElement(req, "AllowNull"))
			throw new DSAServiceException(this, "", "AllowNull 不可空白");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			ddl.alterFieldAllowNull(tableName, fieldName, allowNull);
			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
			ConnectionUtil.commit(connection);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("AlterFieldAllowNull", "995", "設定 AllowNull 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void alterFieldIndexed()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		String fieldName = XmlUtil.getElementText(req, "FieldName");
		// Only the text "true" in any letter case gives true; any other text, such as "1" or
		// "yes", gives false.
		boolean indexed = XmlUtil.getElementText(req, "Indexed").equalsIgnoreCase("true");

		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");
		if (fieldName.trim().equals(""))
			throw new DSAServiceException(this, "", "FieldName 不可空白");
		// The presence check guards against a missing Indexed element, since the comparison above
		// cannot tell a missing element from an explicit false.
		if (!XmlUtil.hasElement(req, "Indexed"))
			throw new DSAServiceException(this, "", "Indexed 不可空白");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			ddl.alterFieldIndexed(tableName, fieldName, indexed);
			// The index change is committed as its own transaction.
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			throw new DSAServiceException("AlterFieldDataType", "995", "新增Field失敗", ex);
		} finally
		{
			try
			{
				// The connection is closed directly here, and an SQLException raised by close is
				// ignored.
				connection.close();
			} catch (SQLException ex)
			{
				//
			}
		}
	}

	public void createTable()
	{
		Element req = request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");

		if (tableName.trim().equals(""))
			throw new DSAServiceException(this, "", "TableName 不可空白");

		Connection connection = this.newDefaultConnection();
		// Owner and Sharer resources are required here because their text is handed to the
		// three-argument createDDL below.
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		if (ownerElement == null)
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		if (sharerElement == null)
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");

		// Unlike importTable, the text of these resources is not checked for emptiness before use.
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);

		try
		{
			connection.setAutoCommit(false);
			// Creating one table is committed as a single transaction.
			ddl.createTable(tableName);
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			throw new DSAServiceException("AlterFieldDataType", "995", "新增Field失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * 刪除 Table Update Log <br>
	 * ischool.udtword.ddl.deleteupdatelog? <Request> <BeforeTime>
	 * yyyy/MM/dd HH:mm:ss </BeforeTime> [<TableName>] </Request>
	 */
	public void deleteUpdateLog()
	{
		Element req = request.getContent();
		// BeforeTime is mandatory; TableName is optional and only narrows which logs are removed.
		if (!XmlUtil.hasElement(req, "BeforeTime"))
		{
			throw new DSAServiceException("GetUpdateLogs", "缺少BeforeTime節點", "995", "取得更新資訊失敗");
		}

		String bt = XmlUtil.getElementText(req, "BeforeTime");
		Date beforeTime = null;
		try
		{
			// The pattern expects a four-digit year, two-digit month and day, and 24-hour time.
			// SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year
			// instead of failing, and parse ignores any text left after a match.
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			beforeTime = format.parse(bt);
		} catch (ParseException ex)
		{
			// A bad date fails here, before any connection is opened.
			throw new RuntimeException("日期格式錯誤：" + bt, ex);
		}
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			connection.setAutoCommit(false);
			// The branch is chosen by presence of the TableName element, not by its text: a
			// TableName element passes its text to the per-table deleteLog, and a request without
			// one deletes logs for every table before the given time.
			if (XmlUtil.hasElement(req, "TableName"))
			{
				String tableName = XmlUtil.getElementText(req, "TableName");
				ddl.deleteLog(tableName, beforeTime);
			} else
			{
				ddl.deleteLog(beforeTime);
			}

			// Both deleteLog variants run under auto-commit off and are committed here.
			connection.commit();

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} catch (Exception ex)
		{
			throw new DSAServiceException("deleteUpdateLog", "995", "Delete Log 失敗", ex);
		} finally
		{
			try
			{
				connection.close();
			} catch (SQLException ex)
			{
				//
			}
		}
	}

	/**
	 * 刪除指定的 Field <br>
	 * <Request> <TableName> </TableName> <FieldName> </FieldName> </Request>
	 */
	public void dropField()
	{
		// XmlHelper wraps the request content and provides the element text lookups below.
		XmlHelper req = new XmlHelper(request.getContent());
		String tableName = req.getElementText("TableName");
		String fieldName = req.getElementText("FieldName");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// Auto-commit is left unchanged here, so the drop runs in whatever mode the new
			// connection starts in.
			ddl.removeField(tableName, fieldName);
		} catch (Exception ex)
		{
			throw new DSAServiceException("deleteUpdateLog", "995", "Drop Field 失敗", ex);
		} finally
		{
			try
			{
				connection.close();
			} catch (SQLException ex)
			{
				//
			}
		}

		// The fixed success response is set only when the drop did not throw, because the throw in
		// the catch skips this line.
		String rsp = "<Response><Succeed/></Response>";
		this.response.setContent(XmlHelper.parseXml(rsp));
	}

	/**
	 * 刪除指定的 Table <br>
	 * 來源：ischool.udtword.ddl.droptable? <br>
	 * Request Body<Request> <TableName> </TableName></Request> <br>
	 */
	public void dropTable()
	{
		XmlHelper req = new XmlHelper(this.request.getContent());
		String tableName = req.getElementText("TableName");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// Only UDTException is wrapped here, and its own message becomes the service error
			// text.
			ddl.dropTable(tableName);
		} catch (UDTException ex)
		{
			throw new DSAServiceException("DropTable", "995", ex.getMessage(), ex);

		} finally
		{
			try
			{
				connection.close();
			} catch (SQLException ex)
			{
				//
			}
		}

		// Reached only after the drop returned normally and the connection was closed.
		String rsp = "<Response><Succeed/></Response>";
		this.response.setContent(XmlHelper.parseXml(rsp));
	}

	public void dropTables()
	{
		Element req = request.getContent();

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// Every TableName child is dropped in one transaction, so if one drop fails, the drops
			// before it are rolled back as well.
			connection.setAutoCommit(false);
			// An empty request drops nothing and still commits and answers Succeed.
			for (Element tableElement : XmlUtil.selectElements(req, "TableName"))
			{
				String tableName = tableElement.getTextContent();
				ddl.dropTable(tableName);
			}

			ConnectionUtil.commit(connection);
		} catch (UDTException ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("DropTables", "995", ex.getMessage(), ex);

		} catch (SQLException ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("DropTables", "995", "Connection set auto commit failure.", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		String rsp = "<Response><Succeed/></Response>";
		this.response.setContent(XmlHelper.parseXml(rsp));
	}

	/**
	 * 依 Request 內容建立 Table。<br>
	 * Resource 中必須有 Owner 與 Sharer。
	 */
	public void importTable()
	{
		// Both resources must exist, and the text of each must be non-empty; the error for empty
		// text includes the serialized resource element.
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		if (owner.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Owner 中的值不可為空值 : " + XmlHelper.convertToString(ownerElement));
		}

		if (sharer.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Sharer 中的值不可為空值 : " + XmlHelper.convertToString(sharerElement));
		}

		Element req = this.request.getContent();
		Connection connection = this.newDefaultConnection();
		// Owner and Sharer go into the engine, which builds every table described in the request
		// from the whole request element.
		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);

		try
		{
			// Auto-commit is not changed before this call; the rollback in the catch acts on
			// whatever mode the connection is in.
			ddl.createTables(req);
		} catch (Exception ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("ImportTable", "995", "建立Table失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		// The success response here is a bare Succeed element, not wrapped in Response.
		Element rsp = XmlUtil.createElement("Succeed");
		this.response.setContent(rsp);
	}

	public void getTable()
	{
		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		// isEmpty without trim means a whitespace-only name passes this check and reaches the
		// engine.
		if (tableName.isEmpty())
		{
			throw new DSAServiceException(this, "", "TableName element can not be empty.");
		}

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// The engine builds the table description element, and it becomes the response body as
			// returned.
			Element tableElement = ddl.getTableInfo(tableName);
			this.response.setContent(tableElement);
		} catch (Exception ex)
		{
			throw new DSAServiceException(this, "", ex.getMessage(), ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * 載入所有Tables
	 */
	public void listTables()
	{
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);
		Element req = this.request.getContent();
		// InRecycleBin selects which tables are listed; the call passes false as its second
		// argument.
		boolean inRecycleBin = Converter.toBoolean(XmlUtil.getElementText(req, "InRecycleBin"), false);
		Element rsp = XmlUtil.createElement("Response");

		try
		{
			// Foreign keys are loaded once for the whole schema and then filtered per table inside
			// the loop.
			FKCollection fks = FKCollection.load(connection);
			TableInfoCollection tables = ddl.listTables();

			for (TableInformation table : tables)
			{
				// A table is listed only when its recycle-bin flag equals the requested one: with
				// InRecycleBin true only recycled tables appear, with false only active ones.
				if (table.isInRecycleBin() != inRecycleBin)
				{
					continue;
				}

				Element tableElement = XmlUtil.addElement(rsp, "Table");
				tableElement.setAttribute("Name", table.getName());

				for (FieldInformation field : table.getFields())
				{
					Element fieldElement = XmlUtil.addElement(tableElement, "Field");
					fieldElement.setAttribute("Name", field.getName());
					// The type is written with toUDTType, while migrateSchema writes its own
					// listing with toString.
					fieldElement.setAttribute("DataType", field.getDataType().toUDTType());
					fieldElement.setAttribute("Indexed", String.valueOf(field.isIndexed()));
					fieldElement.setAttribute("AllowNull", String.valueOf(field.isAllowNull()));
					fieldElement.setAttribute("Default", field.getDefaultValue());
				}

				// Uniques are looked up by the table's real name, while the Table element is
				// labeled with getName.
				for (UniqueInformation uniq : ddl.listUniques(table.getRealName()))
				{
					Element uniqElement = XmlUtil.addElement(tableElement, "Unique");
					uniqElement.setAttribute("Name", uniq.getUniqueName());

					for (String fieldName : uniq.getFields())
					{
						XmlUtil.addElement(uniqElement, "FieldName", fieldName);
					}
				}

				// getForeignKeys receives the full table collection as well as the current table
				// and returns the keys to attach under this Table element.
				List<ForeignKeyInfo> keys = fks.getForeignKeys(tables, table);

				for (ForeignKeyInfo key : keys)
				{
					// Each key serializes itself, and that element is appended unchanged.
					Element e = key.toXml();
					XmlUtil.appendElement(tableElement, e);
				}
			}
		} catch (Exception ex)
		{
			throw new DSAServiceException("GetTable", "995", "列出Table資訊失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		// The response is set only after every table was processed, so a failure leaves no partial
		// listing.
		this.response.setContent(rsp);
	}

	/**
	 * 將指定的Field名稱修改 <br>
	 * 來源：ischool.udtword.ddl.renamefield? <br>
	 * <Request> <TableName> </TableName> <FieldName> </FieldName>
	 * <NewFieldName> </NewFieldName> </Request> <br>
	 * 
	 * @throws Exception
	 */
	public void renameField() throws Exception
	{
		XmlHelper req = new XmlHelper(request.getContent());
		String tableName = req.getElementText("TableName");
		String fieldName = req.getElementText("FieldName");
		String newName = req.getElementText("NewFieldName");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// The engine call runs without touching auto-commit, and the response is set only if
			// it returned.
			ddl.renameField(tableName, fieldName, newName);
		} catch (Exception ex)
		{
			throw new DSAServiceException("RenameField", "995", "重新命名欄位失敗", ex);
		} finally
		{
			try
			{
				connection.close();
			} catch (SQLException ex)
			{
				//
			}
		}

		String rsp = "<Response><Succeed/></Response>";
		this.response.setContent(XmlHelper.parseXml(rsp));
	}

	/**
	 * 將指定的Table名稱修改 來源：ischool.udtword.ddl.renametable? Request Body<request> <TableName>
	 * </TableName> <NewName></NewName> </request>
	 * 
	 * @throws Exception
	 */
	public void renameTable() throws Exception
	{
		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		// The new name comes from NewName, not NewFieldName as in renameField.
		String newName = XmlUtil.getElementText(req, "NewName");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// Only UDTException is wrapped; the response below is set only after a successful
			// rename.
			ddl.renameTable(tableName, newName);
		} catch (UDTException ex)
		{
			throw new DSAServiceException("RenameTable", "995", "重新命名Table失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(XmlUtil.createElement("Succeed"));
	}

	/**
	 * 設定 Unique Index。
	 */
	public void setUnique()
	{
		Element req = this.request.getContent();
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);
		Element rsp = XmlUtil.createElement("Response");

		try
		{
			// Each Table child may carry several Unique children, and each becomes its own
			// constraint on that table.
			for (Element table : XmlUtil.selectElements(req, "Table"))
			{
				String tableName = table.getAttribute("Name");
				if (tableName.isEmpty())
				{
					// A blank table name stops processing at this Table element; constraints
					// already created for earlier elements are not touched by this throw.
					throw new DSAServiceException("SetUnique", "001", "Table Name 不可空白");
				}

				for (Element uniqElement : XmlUtil.selectElements(table, "Unique"))
				{
					// Collects the field list for one constraint; for example, FieldNames a and b
					// give setUnique(table, {"a", "b"}).
					ArrayList<String> fields = new ArrayList<String>();
					for (Element field : XmlUtil.selectElements(uniqElement, "FieldName"))
					{
						fields.add(field.getTextContent());
					}

					// A Unique with no FieldName children is rejected instead of being sent to the
					// engine.
					if (fields.size() == 0)
					{
						throw new DSAServiceException("SetUnique", "002", "Unique 必須指定 Field 欄位");
					}

					String[] fs = fields.toArray(new String[fields.size()]);

					try
					{
						// The engine returns the constraint name, and one Name element per created
						// constraint is added to the response in request order.
						String constrainName = ddl.setUnique(tableName, fs);
						XmlUtil.addElement(rsp, "Name", constrainName);
					} catch (UDTException ex)
					{
						// Rollback runs before rethrowing; auto-commit is never switched off in
						// this method.
						ConnectionUtil.rollback(connection);
						throw new DSAServiceException("RenameTable", "995", "設定 Unique 失敗", ex);
					}
				}
			}
		} finally
		{
			// The connection is closed on every path, including the validation throws inside the
			// loop.
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(rsp);
	}

	/**
	 * 列出指定 Table 上的所有 Unique Index
	 */
	public void listUnique()
	{
		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		if (tableName.isEmpty())
		{
			throw new DSAServiceException("SetUnique", "001", "TableName 不可空白");
		}

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);
		Element rsp = XmlUtil.createElement("Response");
		// The Table element is built before the query, so a table without uniques still answers
		// with an empty Table Name element.
		Element tableElement = XmlUtil.addElement(rsp, "Table");
		tableElement.setAttribute("Name", tableName);

		try
		{
			// Each UniqueInformation becomes a Unique element listing its field names in the order
			// getFields returns them.
			List<UniqueInformation> list = ddl.listUniques(tableName);
			for (UniqueInformation uniq : list)
			{
				Element uniqElement = XmlUtil.addElement(tableElement, "Unique");
				uniqElement.setAttribute("Name", uniq.getUniqueName());
				for (String fieldName : uniq.getFields())
				{
					XmlUtil.addElement(uniqElement, "FieldName", fieldName);
				}
			}
		} catch (UDTException ex)
		{
			throw new DSAServiceException("RenameTable", "995", "列出 Unique 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(rsp);
	}

	public void listTableNames()
	{
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			// Each returned name becomes one TableName child of the response, in list order.
			List<String> list = ddl.listTableNames();
			Element rsp = XmlUtil.createElement("Response");

			for (String name : list)
			{
				XmlUtil.addElement(rsp, "TableName", name);
			}
			this.response.setContent(rsp);

		} catch (Exception ex)
		{
			throw new DSAServiceException("listTableNames", "995", "列出 Table Name 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void removeUnique()
	{
		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		// Both names are passed to the engine without blank checks.
		String uniqueName = XmlUtil.getElementText(req, "UniqueName");

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection);

		try
		{
			ddl.removeUnique(tableName, uniqueName);
		} catch (UDTException ex)
		{
			throw new DSAServiceException("RenameTable", "995", "刪除 Unique 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Succeed");
		this.response.setContent(rsp);
	}

	/**
	 * 直接設定 Table。<br>
	 * Resource 中必須有 Owner 與 Sharer。<br>
	 * Request Body : 一個 Table Element <br>
	 * Response Body : <Succeed/>
	 */
	public void setTable()
	{
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		if (owner.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Owner 中的值不可為空值 : " + XmlHelper.convertToString(ownerElement));
		}

		if (sharer.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Sharer 中的值不可為空值 : " + XmlHelper.convertToString(sharerElement));
		}

		// The whole request content is treated as one table element, not searched for Table
		// children.
		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);
		Element tableElement = this.request.getContent();

		try
		{
			// importTable receives the table element and builds the engine with Owner and Sharer
			// as in importTable.
			ddl.importTable(tableElement);
		} catch (UDTException ex)
		{
			throw new DSAServiceException("RenameTable", "995", "Set Table 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Succeed");
		this.response.setContent(rsp);
	}

	/**
	 * 直接設定多個 Table。<br>
	 * Resource 中必須有 Owner 與 Sharer。<br>
	 * Request Body : 多個 Table Element <br>
	 * Response Body : <br>
	 * <Succeed>Table Count</Succeed>
	 */
	public void setTables()
	{
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		if (owner.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Owner 中的值不可為空值 : " + XmlHelper.convertToString(ownerElement));
		}

		if (sharer.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Sharer 中的值不可為空值 : " + XmlHelper.convertToString(sharerElement));
		}

		Connection connection = this.newDefaultConnection();
		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);
		// count goes up only after importTable returns, and any failure throws, so a response is
		// produced only when every Table imported; three Table children give Succeed with text 3,
		// and none gives 0.
		int count = 0;

		try
		{
			for (Element tableElement : XmlUtil.selectElements(this.request.getContent(), "Table"))
			{
				ddl.importTable(tableElement);
				count++;
			}
		} catch (UDTException ex)
		{
			throw new DSAServiceException("RenameTable", "995", "Set Tables 失敗", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Succeed");
		rsp.setTextContent(count + "");
		this.response.setContent(rsp);
	}

	/**
	 * 將舊的 UDT Schema (tables / fields) 遷移到新的 Schema 中。 <br>
	 * Resource 中必須有 Owner 與 Sharer。<br>
	 * Response Body : <br>
	 * <Response> <TableName Name="TableName"> <Field Name="Name"
	 * DataType="String" Indexed="true"/> </TableName> </Response>
	 */
	public void migrateSchema()
	{
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		// Unlike setTable, empty Owner or Sharer text is not rejected here.
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		// Rows are ordered by table id then field id, so all fields of one table arrive
		// consecutively; the change detection in the loop depends on that.
		String sql = "select tables.name as tablename,fields.* from tables inner join fields on tables.id=fields.table_id order by tables.id,fields.id";
		Connection connection = this.newDefaultConnection();
		// A null connection is turned into a service error before any engine is built on it.
		if (connection == null)
		{
			throw new DSAServiceException("Upgrade", "", "建立 DefaultConnection 失敗");
		}

		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);

		// <Response>
		Element rsp = XmlUtil.createElement("Response");
		// Holds the TableName element of the table currently being migrated, so the field rows
		// that follow are appended under it.
		Element tableElement = null;

		try
		{
			connection.setAutoCommit(false);
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			// Starting from an empty name makes the first row open a new table unless that row's
			// table name is itself empty.
			String currentTableName = "";

			while (rs.next())
			{
				String tableName = rs.getString("tablename");
				// The comparison ignores case, so consecutive rows named "Student" and "student"
				// count as the same table.
				if (currentTableName.equalsIgnoreCase(tableName) == false)
				{
					// An existing table with that name is dropped before being created, so running
					// the migration again rebuilds it from the legacy rows.
					if (ddl.containsTable(tableName))
					{
						ddl.dropTable(tableName);
					}
					ddl.createTable(tableName);

					// <TableName Name="TableName" />
					tableElement = XmlUtil.addElement(rsp, "TableName");
					tableElement.setAttribute("Name", tableName);
				}

				String fieldName = rs.getString("name");
				String typeString = rs.getString("datatype");
				DataType type = DataType.valueOfUDT(typeString);
				boolean indexed = rs.getBoolean("indexed");

				// Every migrated field is created as nullable with an empty default, since the
				// legacy rows supply only name, type and indexed flag.
				ddl.addField(tableName, fieldName, type, indexed, true, "");

				// <Field Name="Name2" DataType="String" Indexed="true"></Field>
				Element fieldElement = XmlUtil.addElement(tableElement, "Field");
				fieldElement.setAttribute("Name", fieldName);
				fieldElement.setAttribute("DataType", type.toString());
				fieldElement.setAttribute("Indexed", String.valueOf(indexed));

				// Recording the name after the field is added is what lets the next row of the
				// same table skip table creation.
				currentTableName = tableName;
			}

			statement.close();
			ConnectionUtil.commit(connection);
		} catch (SQLException ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("Upgrade", "", "Upgrade occured a SQLException.", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(rsp);
	}

	/**
	 * Copies the rows of the old "data" table into each table's physical table.
	 */
	public void migrateData()
	{
		// Same join and ordering as migrateSchema, here used to build one INSERT ... SELECT per
		// table from the legacy data table.
		String sql = "select tables.name as tablename,fields.* from tables inner join fields on tables.id=fields.table_id order by tables.id,fields.id";
		Connection connection = this.newDefaultConnection();
		if (connection == null)
		{
			throw new DSAServiceException("Upgrade", "", "建立 DefaultConnection 失敗");
		}

		IDDLEngine ddl = UDTFactory.createDDL(connection);
		HashMap<String, String> cmds = new HashMap<String, String>();
		// Table metadata is read once, before the loop, and later supplies each table's physical
		// table name.
		TableInfoCollection tables = ddl.listTables();

		try
		{
			connection.setAutoCommit(false);
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			// Placeholders: @@table becomes the physical table, @@TableID the legacy table id, and
			// @@Fields and @@OriFields grow one column per row. String.replace is case-sensitive,
			// so replacing @@table never touches @@TableID.
			String template = "INSERT INTO @@table (uid,last_update,@@Fields) SELECT id,last_update,@@OriFields FROM data WHERE table_id=@@TableID;";

			while (rs.next())
			{
				String tableName = rs.getString("tablename").trim();
				String tableID = rs.getString("table_id");
				String fieldName = rs.getString("name").trim();
				String typeString = rs.getString("datatype").trim();
				String fieldNum = rs.getString("field_num").trim();
				boolean indexed = rs.getBoolean("indexed");

				// Source column expression in the old "data" table
				String oriFieldName = "";
				// Text fields come from text_N whether or not they are indexed; N is field_num.
				if (typeString.equalsIgnoreCase("text"))
					oriFieldName = "text_" + fieldNum;
				else
				{
					if (!indexed)
					{
						// Non-indexed values are read from value_N and converted by type: Number
						// through to_number with the given format, DateTime through to_timestamp,
						// Boolean becomes true only for '1' and false otherwise, including null.
						// Other types are copied as they are.
						oriFieldName = "value_" + fieldNum;
						if (typeString.equalsIgnoreCase("Number"))
							oriFieldName = " to_number(" + oriFieldName + ",'999999999999999999999D99999S')";
						else if (typeString.equalsIgnoreCase("Boolean"))
							oriFieldName = "(case " + oriFieldName + " when '1' then true else false end)";
						else if (typeString.equalsIgnoreCase("DateTime"))
							oriFieldName = " to_timestamp(" + oriFieldName + ",'YYYY/MM/DD HH24:mi:ss')";
					} else
					{
						// Indexed non-text fields come from index_<lowercased type>_<N>; an
						// indexed Number with field_num 2 reads index_number_2.
						oriFieldName = "index_" + typeString.toLowerCase() + "_" + fieldNum;
					}
				}

				if (cmds.containsKey(tableName) == false)
					cmds.put(tableName, template);
				// The table is looked up in the metadata loaded before the loop; its physical name
				// becomes the INSERT target.
				TableInformation table = tables.getTable(tableName);

				// Modify the sql
				String cmd = cmds.get(tableName);
				// After the first row of a table these two replacements find no placeholder left
				// and do nothing.
				cmd = cmd.replace("@@table", table.getPhysicalTableName());
				cmd = cmd.replace("@@TableID", tableID);
				// Each new column is inserted directly after the placeholder, so columns end up in
				// reverse order, but both lists are reversed alike and stay paired. Fields a
				// (value_1) then b (index_number_2) give ("b","a") and (index_number_2,value_1).
				// Quoting keeps the field name's case.
				cmd = cmd.replace("@@Fields", "@@Fields,\"" + fieldName + "\"");
				cmd = cmd.replace("@@OriFields", "@@OriFields," + oriFieldName);
				cmds.put(tableName, cmd);
			}
			rs.close();

			StringBuilder sb = new StringBuilder();
			// HashMap iteration order is unspecified, so the batch and the returned SQL text do
			// not follow table id order.
			for (String tableName : cmds.keySet())
			{
				String cmd = cmds.get(tableName);
				// Dropping the placeholder together with its trailing comma leaves a plain column
				// list; the first field added always sits last, so no dangling comma remains.
				cmd = cmd.replace("@@Fields,", "");
				cmd = cmd.replace("@@OriFields,", "");
				sb.append(cmd).append("\n");
				cmds.put(tableName, cmd);
				statement.addBatch(cmd);
			}

			// The generated SQL is returned in a CDATA section named SQL under Result, and the
			// response is set before the batch runs.
			Element rsp = XmlUtil.createElement("Result");
			XmlUtil.addCDATASection(rsp, "SQL", sb.toString());
			this.response.setContent(rsp);

			// Execute the sql data
			statement.executeBatch();
			statement.close();
			ConnectionUtil.commit(connection);

		} catch (SQLException ex)
		{
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("Upgrade", "", "Upgrade occured a SQLException.", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}
	}

	public void updateSchema()
	{
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		if (owner.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Owner 中的值不可為空值 : " + XmlHelper.convertToString(ownerElement));
		}

		if (sharer.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Sharer 中的值不可為空值 : " + XmlHelper.convertToString(sharerElement));
		}

		Element req = this.request.getContent();

		// Work runs in two phases: every Command is parsed first, and the engine runs only once
		// the whole list parsed.
		ArrayList<ICommand> commands = new ArrayList<ICommand>();
		Connection connection = this.newDefaultConnection();
		// Remembers the element handed to the parser so a parse error can quote the command that
		// failed.
		Element currentCommandElement = null;

		try
		{
			for (Element script : XmlUtil.selectElements(req, "Command"))
			{
				currentCommandElement = script;
				String type = script.getAttribute("Type");
				// The Type attribute selects the parser; each parser gets the connection and the
				// Owner and Sharer values.
				ICommandParser parser = CommandParserProvider.createInstance(type, connection, owner, sharer);
				ICommand cmd = parser.parse(script);
				commands.add(cmd);
			}
		} catch (Exception ex)
		{
			String msg = "";
			if (currentCommandElement != null)
			{
				msg = XmlHelper.convertToString(currentCommandElement, true);
			}

			// This catch has no finally, so it closes the connection itself before rethrowing;
			// none of the commands has run yet.
			ConnectionUtil.closeConnection(connection);
			throw new DSAServiceException(this, "", "解析時發生錯誤 : \n" + msg, ex);
		}

		// The engine is created only after every command parsed, and it reuses the same
		// connection.
		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);
		try
		{
			// The engine runs the parsed commands in request order; a failure surfaces as the
			// execution error and the finally still closes the connection.
			ddl.updateSchema(commands);
		} catch (Exception ex)
		{
			throw new DSAServiceException(this, "", "執行時發生錯誤", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		// <Result>
		// <Succeed />
		// </Result>
		Element rsp = XmlUtil.createElement("Result");
		XmlUtil.addElement(rsp, "Succeed");
		this.response.setContent(rsp);
	}

	public void setTableRecycleBin()
	{
		if (!this.resources.contains("Owner"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Owner");
		}
		if (!this.resources.contains("Sharer"))
		{
			throw new DSAServiceException(this, "", "缺少必要 Resource : Sharer");
		}
		Element ownerElement = this.resources.get("Owner");
		Element sharerElement = this.resources.get("Sharer");
		String owner = ownerElement.getTextContent();
		String sharer = sharerElement.getTextContent();

		if (owner.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Owner 中的值不可為空值 : " + XmlHelper.convertToString(ownerElement));
		}

		if (sharer.isEmpty())
		{
			throw new DSAServiceException(this, "", "resource Sharer 中的值不可為空值 : " + XmlHelper.convertToString(sharerElement));
		}

		Connection connection = this.newDefaultConnection();
		if (connection == null)
		{
			throw new DSAServiceException("Upgrade", "", "建立 DefaultConnection 失敗");
		}

		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");
		// ToRecycleBin is read through Converter.toBoolean with true as its second argument; the
		// result is passed to the engine unchanged.
		boolean dropping = Converter.toBoolean(XmlUtil.getElementText(req, "ToRecycleBin"), true);

		// An empty TableName is rejected only after the connection was opened.
		if (tableName.isEmpty())
		{
			throw new DSAServiceException(this, "", "Request 文件中缺少 TableName 節點值");
		}

		IDDLEngine ddl = UDTFactory.createDDL(connection, owner, sharer);
		try
		{
			// The table name and flag go straight to the engine, which is built with Owner and
			// Sharer like the other import methods.
			ddl.setTableRecycle(tableName, dropping);
		} catch (Exception ex)
		{
			throw new DSAServiceException(this, "", "Set Table Recycle occured a Exception", ex);
		} finally
		{
			ConnectionUtil.closeConnection(connection);
		}

		// 回傳一個執行成功訊息。
		Element rsp = XmlUtil.createElement("Result");
		XmlUtil.addElement(rsp, "Succeed");
		this.response.setContent(rsp);
	}
}
