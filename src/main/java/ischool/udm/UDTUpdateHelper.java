/*
 * Turns the UDT section of a module release into parsed commands for one registration or upgrade,
 * and works out which table names the module gains or loses. analyze picks the Update blocks in
 * the version range, sorts them, parses each Command with a parser from CommandParserProvider, and
 * updates the create and drop lists as it goes. The three result lists are cleared at the start of
 * analyze and returned directly by the getters, so read them after analyze.
 */
package ischool.udm;

import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.version.Version;
import ischool.udt.command.ICommand;
import ischool.udt.command.parser.CommandParserProvider;
import ischool.udt.command.parser.ICommandParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 將模組發行檔的 UDT 區段轉換成 UDT 指令。
 * UDT 區段依版本分段，每段內含 CommandParserProvider 可解析的 Command：
 * <pre>
 * &lt;Property Name="UDT"&gt;
 * 	&lt;Update Version="1.0.0"&gt;
 * 		&lt;Command Type="ImportTable"&gt;&lt;Table Name="demo.student"&gt;&lt;Field Name="name" DataType="String"/&gt;&lt;/Table&gt;&lt;/Command&gt;
 * 	&lt;/Update&gt;
 * 	&lt;Update Version="1.1.0"&gt;
 * 		&lt;Command Type="AddField"&gt;&lt;TableName&gt;demo.student&lt;/TableName&gt;&lt;Field Name="age" DataType="Integer"/&gt;&lt;/Command&gt;
 * 	&lt;/Update&gt;
 * &lt;/Property&gt;
 * </pre>
 * 新註冊時執行所有不高於模組版本的段落；更新時只執行高於目前版本且不高於模組版本的段落，依版本由小到大。
 */
public class UDTUpdateHelper {

	private ModuleFile _moduleFile;
	private Version _currentVersion;
	private Element _udtElement;

	/**
	 * Filled in block order, then in document order of Command elements within a block.
	 */
	private List<ICommand> _commands = new ArrayList<ICommand>();
	private List<String> _createTables = new ArrayList<String>();
	private List<String> _dropTables = new ArrayList<String>();

	public UDTUpdateHelper(ModuleFile moduleFile, Element udtElement) {
		this(moduleFile, null, udtElement);
	}

	public UDTUpdateHelper(ModuleFile moduleFile, Version currentVersion, Element udtElement) {
		_moduleFile = moduleFile;
		_currentVersion = currentVersion;
		_udtElement = udtElement;
	}

	/**
	 * 解析 UDT 區段。
	 * 
	 * @param registry
	 *            true 表示新註冊 (由無到有，不看目前版本)，false 表示由目前版本更新。
	 */
	public void analyze(Connection connection, String owner, String sharer, boolean registry) {
		_commands.clear();
		_createTables.clear();
		_dropTables.clear();

		// A null lower bound means registration takes every block up to the module version.
		Version from = registry ? null : _currentVersion;
		Version to = _moduleFile.getVersion();

		// 選出要執行的版本段落，依版本排序。
		List<UpdateBlock> blocks = new ArrayList<UpdateBlock>();
		for (Element updateElement : XmlUtil.selectElements(_udtElement, "Update")) {
			String versionText = updateElement.getAttribute("Version");
			if (versionText.trim().isEmpty())
				throw new UDMException(UDMErrorCode.InvalidVersionError, "Update/@Version can not be empty.");
			Version version = new Version(versionText);

			// Lower bound is exclusive and upper is inclusive: with current 1.0.0 and module
			// 1.1.0, blocks 1.0.0 and 1.2.0 are skipped and 1.1.0 is kept.
			if (from != null && version.compareTo(from) <= 0)
				continue;
			if (version.compareTo(to) > 0)
				continue;
			blocks.add(new UpdateBlock(version, updateElement));
		}
		// List.sort is stable, so blocks with equal versions, such as "1.0" and "1.0.0", keep
		// document order.
		blocks.sort((a, b) -> a.version.compareTo(b.version));

		for (UpdateBlock block : blocks) {
			for (Element commandElement : XmlUtil.selectElements(block.element, "Command")) {
				String type = commandElement.getAttribute("Type");
				ICommand cmd;
				try {
					// A new parser is made for each command. Any exception from creating it or
					// parsing is wrapped with the block version and command type, and stops
					// analyze with the lists partly filled.
					ICommandParser parser = CommandParserProvider.createInstance(type, connection, owner, sharer);
					cmd = parser.parse(commandElement);
				} catch (Exception ex) {
					throw new UDMException(UDMErrorCode.CommandParseError,
							"Version " + block.version + ", Command " + type + " : " + ex.getMessage(), ex);
				}
				_commands.add(cmd);
				// Tables are tracked only after a successful parse.
				trackTable(type, commandElement);
			}
		}
	}

	/**
	 * 依指令記錄建立與刪除的資料表名稱。
	 */
	private void trackTable(String type, Element commandElement) {
		// Type matching ignores case; other command types leave both lists unchanged.
		if (type.equalsIgnoreCase(CommandParserProvider.CREATE_TABLE)) {
			addCreateTable(XmlUtil.getElementText(commandElement, "TableName"));
		} else if (type.equalsIgnoreCase(CommandParserProvider.IMPORT_TABLE)) {
			addCreateTable(XmlUtil.getAttribute(commandElement, "Table", "Name"));
		} else if (type.equalsIgnoreCase(CommandParserProvider.DROP_TABLE)) {
			addDropTable(XmlUtil.getElementText(commandElement, "TableName"));
		} else if (type.equalsIgnoreCase(CommandParserProvider.RENAME_TABLE)) {
			// 改名視為刪除舊名稱、建立新名稱，模組的資料表記錄才會跟著改。
			addDropTable(XmlUtil.getElementText(commandElement, "TableName"));
			addCreateTable(XmlUtil.getElementText(commandElement, "NewName"));
		}
	}

	/**
	 * Example: DropTable a then CreateTable A leaves both lists empty, since normalized "a" is
	 * removed from the drop list and not added.
	 */
	private void addCreateTable(String tableName) {
		// Normalizing makes names case- and space-insensitive, so "Demo.Student " and
		// "demo.student" are one table.
		String name = normalize(tableName);
		// 這次先刪除 (或改名) 又建立的資料表，沿用原有的記錄。
		if (!_dropTables.remove(name) && !_createTables.contains(name))
			_createTables.add(name);
	}

	/**
	 * Example: CreateTable x then DropTable x leaves both lists empty.
	 */
	private void addDropTable(String tableName) {
		String name = normalize(tableName);
		// 同一次建立又刪除的資料表不屬於任何模組。
		if (!_createTables.remove(name) && !_dropTables.contains(name))
			_dropTables.add(name);
	}

	private static String normalize(String tableName) {
		// A null name throws NullPointerException here.
		return tableName.trim().toLowerCase();
	}

	/**
	 * Returns the live list, not a copy; the next analyze call clears it.
	 */
	public List<ICommand> getUpdateCommands() {
		return _commands;
	}

	public List<String> getCreateTables() {
		return _createTables;
	}

	public List<String> getDropTables() {
		return _dropTables;
	}

	/**
	 * Pairs a block's parsed version with its element so blocks can be sorted by version.
	 */
	private static class UpdateBlock {
		private Version version;
		private Element element;

		private UpdateBlock(Version version, Element element) {
			this.version = version;
			this.element = element;
		}
	}
}
