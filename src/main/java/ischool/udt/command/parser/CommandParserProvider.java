package ischool.udt.command.parser;

import ischool.udt.exception.UDTException;

import java.sql.Connection;

public class CommandParserProvider {

	public static final String CREATE_TABLE="CreateTable";
	public static final String DROP_TABLE="DropTable";
	public static final String IMPORT_TABLE="ImportTable";
	public static final String RENAME_FIELD="RenameField";
	public static final String RENAME_TABLE="RenameTable";
	public static final String ADD_FIELD="AddField";
	
	public static ICommandParser createInstance(String type,Connection connection,String owner,String sharer){
		
		if(type.equalsIgnoreCase(ADD_FIELD))
			return new AddFieldCommandParser();
		else if(type.equalsIgnoreCase("AddForeignKey"))
			return new AddForeignKeyCommandParser(connection);
		else if(type.equalsIgnoreCase("AlterFieldAllowNull"))
			return new AlterFieldAllowNullCommandParser();
		else if(type.equalsIgnoreCase("AlterFieldDataType"))
			return new AlterFieldDataTypeCommandParser();
		else if(type.equalsIgnoreCase("AlterFieldDropDefault"))
			return new AlterFieldDropDefaultCommandParser();
		else if(type.equalsIgnoreCase("AlterFieldIndexed"))
			return new AlterFieldIndexCommandParser();
		else if(type.equalsIgnoreCase("AlterFieldSetDefault"))
			return new AlterFieldSetDefaultCommandParser();
		else if(type.equalsIgnoreCase(CREATE_TABLE))
			return new CreateTableCommandParser(owner, sharer);
		else if(type.equalsIgnoreCase(DROP_TABLE))
			return new DropTableCommandParser();
		else if(type.equalsIgnoreCase(IMPORT_TABLE))
			return new ImportTableCommandParser(owner,sharer);
		else if(type.equalsIgnoreCase("RemoveField"))
			return new RemoveFieldCommandParser();
		else if(type.equalsIgnoreCase("RemoveForeignKey"))
			return new RemoveForeignKeyCommandParser();
		else if(type.equalsIgnoreCase("RemoveUnique"))
			return new RemoveUniqueCommandParser(connection);
		else if(type.equalsIgnoreCase(RENAME_FIELD))
			return new RenameFieldCommandParser();
		else if(type.equalsIgnoreCase(RENAME_TABLE))
			return new RenameTableCommandParser();
		else if(type.equalsIgnoreCase("SetUnique"))
			return new SetUniqueCommandParser();
		else
			throw new UDTException("Unsupport type : "+type);
	}
}
