package ischool.udt.command;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.FieldInformation;
import ischool.udt.ForeignKeyInfo;
import ischool.udt.UniqueInformation;
import ischool.udt.exception.UDTException;
import ischool.udt.physical.UDTHelper;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;

import org.w3c.dom.Element;

public class ImportTableCommand implements ICommand {
	private String _sql;

	private Element tableElement;

	private String _owner;

	private String _sharer;

	private String _tableName;

	public ImportTableCommand(Element source, String owner, String sharer)
			throws InvalidNameException {
		tableElement = source;
		_owner = owner;
		_sharer = sharer;
		_tableName = tableElement.getAttribute("Name").trim().toLowerCase();
		UDTHelper.validName(_tableName);
	}

	public void execute(Connection _connection) throws SQLException,
			InvalidNameException {
		List<ICommand> cmds = new ArrayList<ICommand>();

		// 建立 TABLE
		if (this.containsTable(_tableName, _connection))
			throw new UDTException("Table 『" + this._tableName
					+ "』already exists");

		ICommand ctCommand = new CreateTableCommand(_tableName, _owner, _sharer);
		cmds.add(ctCommand);

		// 建立欄位
		for (Element fieldElement : XmlUtil.selectElements(tableElement, "Field")) {
			cmds.add(new AddFieldCommand(_tableName, new FieldInformation(
					fieldElement)));
		}

		// 設定 Unique
		for (Element uniqElement : XmlUtil.selectElements(tableElement, "Unique")) {
			UniqueInformation uniq = new UniqueInformation(_tableName,
					uniqElement);
			cmds.add(new SetUniqueCommand(_tableName, uniq));
		}

		// 設定 Foreign Key
		for (Element fkElement : XmlUtil.selectElements(tableElement,
				"ForeignKey")) {
			ForeignKeyInfo key = ForeignKeyInfo
					.parse(_connection, fkElement);
			cmds.add(new AddForeignKeyCommand(key));
		}

		for (ICommand cmd : cmds)
			cmd.execute(_connection);
	}

	public String getExecutionSQL() {
		return _sql;
	}

	public String getTableName() {
		return _tableName;
	}

	private boolean containsTable(String tableName, Connection _connection) {
		tableName = tableName.trim().toLowerCase();

		try {
			TableEntity table = TableEntity.getTableEntity(_connection,
					tableName);

			if (table != null)
				return true;
			else
				return false;
		} catch (Exception ex) {
			throw new UDTException("Contains Table occurs an error", ex);
		}
	}
}
