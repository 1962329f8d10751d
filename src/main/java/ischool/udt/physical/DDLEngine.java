/*
 * Manages the schema of user-defined tables over one JDBC connection. It reads table and field
 * metadata from the _udt_table and _udt_field catalog tables, and reads unique constraints from
 * the PostgreSQL pg_constraint and information_schema catalogs. It changes the schema by wrapping
 * each change in an ICommand and passing it, or an ordered list of them, to CommandExecutor. Most
 * methods trim and lower-case table and field names first, so stored names are lower case. The
 * create and import paths need the owner and sharer that only the three-argument constructor sets.
 * importTable compares an XML table description with the live schema and runs the resulting
 * command list in one executeCommands call.
 */
package ischool.udt.physical;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.FKCollection;
import ischool.udt.FieldInformation;
import ischool.udt.ForeignKeyInfo;
import ischool.udt.IDDLEngine;
import ischool.udt.TableInfoCollection;
import ischool.udt.TableInformation;
import ischool.udt.UniqueInformation;
import ischool.udt.command.AddFieldCommand;
import ischool.udt.command.AddForeignKeyCommand;
import ischool.udt.command.AlterFieldAllowNullCommand;
import ischool.udt.command.AlterFieldDataTypeCommand;
import ischool.udt.command.AlterFieldDropDefaultCommand;
import ischool.udt.command.AlterFieldIndexedCommand;
import ischool.udt.command.AlterFieldSetDefaultCommand;
import ischool.udt.command.CommandExecutor;
import ischool.udt.command.CreateTableCommand;
import ischool.udt.command.DropTableCommand;
import ischool.udt.command.ICommand;
import ischool.udt.command.ImportTableCommand;
import ischool.udt.command.RemoveFieldCommand;
import ischool.udt.command.RemoveForeignKeyCommand;
import ischool.udt.command.RemoveUniqueCommand;
import ischool.udt.command.RenameFieldCommand;
import ischool.udt.command.RenameTableCommand;
import ischool.udt.command.SetUniqueCommand;
import ischool.udt.exception.UDTException;
import ischool.udt.physical.filter.FieldFilter;
import ischool.udt.physical.table.TableEntity;
import ischool.udt.types.DataType;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;

import org.w3c.dom.Element;

public class DDLEngine implements IDDLEngine
{
    /**
     * Every query and every CommandExecutor call in this class uses this connection; the class
     * never opens or closes it.
     */
    private Connection _connection;
    /**
     * _owner and _sharer are passed only to CreateTableCommand and ImportTableCommand. When either
     * is null, every create and import method throws before doing any work.
     */
    private String _owner;
    private String _sharer;
    
    public DDLEngine(Connection connection , String owner , String sharer)
    {
        _connection = connection;
        _owner = owner;
        _sharer = sharer;
    }
    
    /**
     * Leaves owner and sharer null, so an engine built this way can read and alter existing tables
     * but cannot create or import them.
     */
    public DDLEngine(Connection connection)
    {
        _connection = connection;
    }
    
    /**
     * Runs three checks before building the command: the table must exist, the name must pass
     * FieldFilter.validName, and no existing field may have the same name ignoring case. Only then
     * is AddFieldCommand executed.
     */
    public void addField(String tableName, String fieldName, DataType type,
            boolean indexed, boolean allowNull, String defaultValue) {
        
        // Normalizing both names here means the later checks and the catalog lookups all see the
        // same form, so " Score " becomes "score".
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
        FieldInformation newField = new FieldInformation(fieldName, type, indexed, allowNull, defaultValue);
        
        // A null entity means the table is not registered, and the method stops before validating
        // the field.
        TableEntity table = TableEntity.getTableEntity(_connection, tableName);
        if(table == null)
            throw new UDTException("Table 『" + tableName + "』 doesn't exist");
        
        if(!FieldFilter.validName(fieldName))
            throw new UDTException("Invalid field name : " + fieldName);

        // Reads the current fields through listField. The duplicate check therefore reflects the
        // catalog as committed on this connection, not any pending command.
        List<FieldInformation> fields = this.listField(tableName);
        for(FieldInformation field : fields)
        {
            if(field.getName().equalsIgnoreCase(fieldName))
            {
                throw new UDTException("Field name is duplicated");
            }
        }
        try {
            // Uses the name held by the table entity rather than the normalized argument. The
            // InvalidNameException raised while constructing the command is rethrown as the
            // unchecked UDTException.
            CommandExecutor.executeCommand(_connection, new AddFieldCommand(table.getName(), newField), "Add Field");
        } catch (InvalidNameException e) {
            throw new UDTException("Field name is invalid.",e);
        }
    }
    
    /**
     * The info is passed through unchanged: no name normalization or existence check happens here,
     * unlike the field methods.
     */
    public void addForeignKey(ForeignKeyInfo info)
    {
        CommandExecutor.executeCommand(_connection, new AddForeignKeyCommand(info), "Add Foreign Key");
    }

    /**
     * Neither name is trimmed or lower-cased, so the caller must pass them in their stored form.
     */
    public void removeForeignKey(String tableName , String foreignKeyName)
    {
        CommandExecutor.executeCommand(_connection, new RemoveForeignKeyCommand(tableName, foreignKeyName), "Remove Foreign Key");
    }    

    /**
     * Only normalizes the names. Whether the table and field exist is left to the command.
     */
    public void alterFieldIndexed(String tableName, String fieldName,
            boolean indexed) {
        
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
            
        CommandExecutor.executeCommand(_connection, new AlterFieldIndexedCommand(tableName, fieldName, indexed), "Alter Field Index");
    }

    /**
     * Looks up the field's id by joining _udt_field to its owning _udt_table row. It returns true
     * when the query yields a row.
     */
    public boolean containsField(String tableName, String fieldName) {
        try
        {
            // -1 marks "no row read". Any id actually returned from the query is treated as found.
            int fieldid = -1;

            tableName = tableName.trim().toLowerCase();
            fieldName = fieldName.trim().toLowerCase();
            
            // Both names are bound as parameters. Because they were lower-cased above, the match
            // only succeeds against names stored in lower case.
            String sql = "select _udt_field.id from _udt_field " +
            		"inner join _udt_table on _udt_table.id=_udt_field.ref_table_id " +
            		"where _udt_table.name=? and _udt_field.name=?";
            
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, tableName);
            ps.setString(2, fieldName);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                fieldid = rs.getInt("id");
            }
            rs.close();
            ps.close();
            
            if(fieldid != -1)
                return true;
            else
                return false;
        }catch(SQLException ex)
        { 
            throw new UDTException("Check Contain Field occurs an SQLException" , ex);
        }        
    }

    /**
     * Existence is decided entirely by TableEntity.getTableEntity returning non-null. Any
     * exception from that lookup is wrapped in a UDTException.
     */
    public boolean containsTable(String tableName) {
        tableName = tableName.trim().toLowerCase();
        
        try
        {
            TableEntity table = TableEntity.getTableEntity(_connection, tableName);
            if(table != null)
                return true;
            else
                return false;
        }catch(Exception ex)
        { 
            throw new UDTException("Contains Table occurs an error" , ex);
        }        
    }

    /**
     * The checks run in this order: existing table, missing owner, missing sharer. An existing
     * table is therefore reported even on an engine built without owner and sharer.
     */
    public void createTable(String tableName) {
        tableName = tableName.trim().toLowerCase();
        
        if(this.containsTable(tableName))
            throw new UDTException("Table 『" + tableName + "』already exists");
        
        if(_owner == null)
            throw new UDTException("Missing require parameter : Owner");
        
        if(_sharer == null)
            throw new UDTException("Missing require parameter : Sharer");
        
        try {
            // A single command creates the empty table. Use the overloads below to add fields or
            // constraints in the same batch.
            CommandExecutor.executeCommand(_connection, new CreateTableCommand(tableName, _owner, _sharer), "Create Table");
        } catch (InvalidNameException e) {
            throw new UDTException("Table name is invalid.",e);
        }
    }

    /**
     * No existence check is made here. A missing table is left for DropTableCommand to report.
     */
    public void dropTable(String tableName) {
        tableName = tableName.trim().toLowerCase();
        
        DropTableCommand cmd = new DropTableCommand(tableName);
        CommandExecutor.executeCommand(_connection, cmd, "DropTable");
    }

    /**
     * Returns the table's fields sorted by name. Because of the inner join, an unknown table and a
     * table with no fields both yield an empty list.
     */
    public List<FieldInformation> listField(String tableName) {
        tableName = tableName.trim().toLowerCase();
        
        try
        {
            String sql = "select f.name as fieldname, " +
                    "f.data_type,f.indexed,f.allow_null,f.default_value " +
                    "from _udt_table as t " +
                    "inner join _udt_field as f on t.id=f.ref_table_id " +
                    "where t.name=? order by t.name,f.name";
            
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, tableName);
            ResultSet rs = ps.executeQuery();
            
            ArrayList<FieldInformation> list = new ArrayList<FieldInformation>();
            
            while(rs.next())
            {
                String fieldName = rs.getString("fieldname");
                String datatype = rs.getString("data_type");
                boolean indexed = rs.getBoolean("indexed");
                boolean allowNull = rs.getBoolean("allow_null");
                String defaultValue = rs.getString("default_value");
                
                // The stored data_type text is turned back into a DataType with valueOfUDT.
                // getTableInfo writes it back out with toUDTType.
                DataType type = DataType.valueOfUDT(datatype);
                FieldInformation field = new FieldInformation(fieldName, type, indexed, allowNull, defaultValue); 
                list.add(field);
            }
            rs.close();
            ps.close();
            return list;
        }catch(SQLException ex)
        { 
            throw new UDTException("List Table occurs an SQLException" , ex);
        }
    }

    /**
     * Builds every table with its fields from one query. The left outer join keeps tables that
     * have no fields, as a single row whose field columns are null.
     */
    public TableInfoCollection listTables() {
        
        try
        {
            String sql = "select t.id as tableid, t.name as tablename," +
                    "f.name as fieldname,f.data_type,f.indexed,f.allow_null," +
                    "f.default_value " +
                    "from _udt_table as t " +
                    "left outer join _udt_field as f on t.id=f.ref_table_id " +
                    "order by t.name,f.name";
            
            Statement st = _connection.createStatement();
            ResultSet rs = st.executeQuery(sql);

            ArrayList<TableInformation> list = new ArrayList<>();

            // currentTable is the table whose rows are being read. It is replaced each time the
            // table name in the row differs from its real name.
            TableInformation currentTable = null;
            while(rs.next())
            {
                String tableName = rs.getString("tablename");
                String fieldName = rs.getString("fieldname");
                String datatype = rs.getString("data_type");
                boolean allowNull = rs.getBoolean("allow_null");
                String defaultValue = rs.getString("default_value");
                boolean indexed = rs.getBoolean("indexed");
                int tableid = rs.getInt("tableid");
                
                FieldInformation field = null;
                
                // A null field name can only come from the outer join, which marks a table without
                // fields. Such a row creates the table but adds no field.
                if(fieldName != null)
                {
                    DataType type = DataType.valueOfUDT(datatype);
                    field = new FieldInformation(fieldName, type, indexed, allowNull, defaultValue); 
                }
                
                // The first row always creates the first table. The comparison below then matches
                // it, so that row's field is added once.
                if(currentTable == null)
                {
                    currentTable = new TableInformation(tableid , tableName);
                    list.add(currentTable);
                }
                
                // Worked example: rows (a,x), (a,y), (b,null) give table a with fields x and y,
                // then table b with no fields.
                if(currentTable.getRealName().equals(tableName))
                {
                    if(field != null)
                        currentTable.addField(field);
                }
                else
                {
                    TableInformation table = new TableInformation(tableid , tableName);
                    if(field != null)
                        table.addField(field);
                    list.add(table);
                    currentTable = table;
                }
            }
            rs.close();
            st.close();
            
            return new TableInfoCollection(list);
        }catch(SQLException ex)
        { 
            throw new UDTException("List Table occurs an SQLException" , ex);
        }
    }
    
    /**
     * Builds a Table element with a Name attribute. Under it go Field children carrying DataType,
     * Indexed, AllowNull and Default attributes, then Unique children listing FieldName elements,
     * then one element per foreign key from ForeignKeyInfo.toXml. importTable reads Field, Unique
     * and ForeignKey children back.
     */
    public Element getTableInfo(String tableName)
    {
        try
        {
            // Loads every table, because the foreign key lookup below needs the whole collection
            // and not just this table.
            TableInfoCollection tables = this.listTables();
        
            // The name is passed as given, without trimming or lower-casing.
            TableInformation table = tables.getTable(tableName);
            Element tableElement = XmlUtil.createElement("Table");
            tableElement.setAttribute("Name", table.getName());
            
            for(FieldInformation field : table.getFields())
            {
                Element fieldElement = XmlUtil.addElement(tableElement, "Field");
                fieldElement.setAttribute("Name", field.getName());
                fieldElement.setAttribute("DataType", field.getDataType().toUDTType());
                fieldElement.setAttribute("Indexed", String.valueOf(field.isIndexed()));
                fieldElement.setAttribute("AllowNull", String.valueOf(field.isAllowNull()));
                fieldElement.setAttribute("Default", field.getDefaultValue());
            }
            
            // Unique constraints are looked up by the table's real name. The Name attribute above
            // uses getName instead.
            for(UniqueInformation uniq : this.listUniques(table.getRealName()))
            {
                Element uniqElement = XmlUtil.addElement(tableElement, "Unique");
                uniqElement.setAttribute("Name", uniq.getUniqueName());
                for(String fieldName : uniq.getFields())
                    XmlUtil.addElement(uniqElement, "FieldName", fieldName);
            }

            //foreign key
            FKCollection fks = FKCollection.load(_connection);
            List<ForeignKeyInfo> keys = fks.getForeignKeys(tables, table);
            for(ForeignKeyInfo key : keys)
            {
                Element e = key.toXml();
                XmlUtil.appendElement(tableElement, e);
            }
            
            return tableElement;
        }
        catch(SQLException ex)
        { 
            throw new UDTException("Get Table Info occurs an SQLException" , ex);
        }
    }

    /**
     * Only the names are normalized. Any failure to find the table or field comes from
     * RemoveFieldCommand.
     */
    public void removeField(String tableName, String fieldName) {
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();

        CommandExecutor.executeCommand(_connection, new RemoveFieldCommand(tableName, fieldName), "Remove Field ");
    }
    
    public void renameField(String tableName, String oldFieldName , String newFieldName)
    {
        tableName = tableName.trim().toLowerCase();
        oldFieldName = oldFieldName.trim().toLowerCase();
        newFieldName = newFieldName.trim().toLowerCase();

        RenameFieldCommand cmd;
        try {
            // The command is built before anything runs, so an invalid name fails with a
            // UDTException and changes nothing.
            cmd = new RenameFieldCommand(tableName, oldFieldName, newFieldName);
        } catch (InvalidNameException e) {
            throw new UDTException("Field name is invalid.",e);
        }
        
        CommandExecutor.executeCommand(_connection, cmd , "Rename Field" );
    }

    public void renameTable(String oldTableName, String newTableName)
    {
        oldTableName = oldTableName.trim().toLowerCase();
        newTableName = newTableName.trim().toLowerCase();
        
        RenameTableCommand cmd;
        try {
            // Both names are normalized first, so renaming "Scores" to "Results" stores "results".
            cmd = new RenameTableCommand(oldTableName, newTableName);
        } catch (InvalidNameException e) {
            throw new UDTException("Table name is invalid.",e);
        }
        
        CommandExecutor.executeCommand(_connection, cmd, "Rename Table");
    }

    /**
     * Builds one CreateTableCommand followed by one AddFieldCommand per field and runs them
     * together. The table command comes first because the field commands need the table to exist.
     */
    public void createTable(String tableName, List<FieldInformation> fields) {
        tableName = tableName.trim().toLowerCase();
        
        if(this.containsTable(tableName))
            throw new UDTException("Table 『" + tableName + "』already exists");
        
        if(_owner == null)
            throw new UDTException("Missing require parameter : Owner");
        
        if(_sharer == null)
            throw new UDTException("Missing require parameter : Sharer");
        
        ArrayList<ICommand> cmds = new ArrayList<>();
        
        try {
            cmds.add(new CreateTableCommand(tableName, _owner, _sharer));
        } catch (InvalidNameException e) {
            throw new UDTException("Table name is invalid.",e);
        }
        
        for(FieldInformation info : fields)
        {
            try {
                // The FieldInformation objects are used as given. Their names are not lower-cased
                // here, unlike in addField.
                cmds.add(new AddFieldCommand(tableName, info));
            } catch (InvalidNameException e) {
                throw new UDTException("Field name is invalid.",e);
            }
        }
        
        // executeCommands receives the whole list, so the table and all its fields are submitted
        // as one unit.
        CommandExecutor.executeCommands(_connection, cmds, "Create Table");
    }

    /**
     * The default value is passed through untouched. Only the table and field names are
     * normalized.
     */
    public void alterFieldSetDefault(String tableName, String fieldName,
            String defaultValue) {
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
            
        CommandExecutor.executeCommand(_connection, new AlterFieldSetDefaultCommand(tableName, fieldName, defaultValue), "Alter Field Set Default");
    }

    /**
     * Clears the field's default, the counterpart of alterFieldSetDefault. importTable uses it
     * when the incoming description has no default.
     */
    public void alterFieldDropDefault(String tableName, String fieldName) {
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
            
        CommandExecutor.executeCommand(_connection, new AlterFieldDropDefaultCommand(tableName, fieldName), "Alter Field Drop Default");
    }

    /**
     * Changes whether the field accepts nulls. The names are normalized here; any conflict with
     * existing data is left to AlterFieldAllowNullCommand.
     */
    public void alterFieldAllowNull(String tableName, String fieldName,
            boolean allowNull) {
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
            
        CommandExecutor.executeCommand(_connection, new AlterFieldAllowNullCommand(tableName, fieldName, allowNull) , "Alter Field Allow Null");
    }

    /**
     * Changes the stored data type. This is the same command importTable issues when the incoming
     * and current types differ.
     */
    public void alterFieldDataType(String tableName, String fieldName,
            DataType type) {
        tableName = tableName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();
            
        CommandExecutor.executeCommand(_connection, new AlterFieldDataTypeCommand(tableName, fieldName, type), "Alter Field DataType");
    }

    /**
     * Deletes history rows for one table with timestamps up to and including the given date. The
     * table_name column is compared with the table's id written as text.
     */
    public void deleteLog(String tableName, Date before) {
        String sql = "delete from _udt_data_history where table_name=? and timestamp<=?";
        // Converting through getTime keeps millisecond precision for the comparison.
        java.sql.Timestamp d = new java.sql.Timestamp(before.getTime());
        PreparedStatement ps;
        try {
            TableEntity table = TableEntity.getTableEntity(_connection, tableName);
            ps = _connection.prepareStatement(sql);
            // Table id 12 is bound as "12". An unknown table binds SQL null, and "table_name =
            // null" matches no row, so nothing is deleted.
            ps.setString(1, table == null ? null : String.valueOf(table.getID()));
            ps.setTimestamp(2, d);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            // Unlike most methods here, it wraps the failure in a plain RuntimeException rather
            // than a UDTException.
            throw new RuntimeException("Delete Log occurs an SQLException" , ex);
        }
    }
    
    /**
     * Same cutoff rule as the per-table overload, applied to the history of every table.
     */
    public void deleteLog(Date before) {
        String sql = "delete from _udt_data_history where timestamp<=?";
        java.sql.Timestamp d = new java.sql.Timestamp(before.getTime());
        PreparedStatement ps;
        try {
            ps = _connection.prepareStatement(sql);
            ps.setTimestamp(1, d);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new RuntimeException("Delete Log occurs an SQLException" , ex);
        }
    }

    /**
     * Works in two phases. First it reads the name and column-number array (conkey) of each unique
     * constraint on the table's physical relation. Then it turns those numbers into column names
     * through information_schema.
     */
    public List<UniqueInformation> listUniques(String tableName) {
        ArrayList<UniqueInformation> list = new ArrayList<>();

        try{
            TableEntity table = TableEntity.getTableEntity(_connection, tableName);
            // This UDTException is thrown inside the try but is not an SQLException, so it reaches
            // the caller unwrapped.
            if(table == null)
                throw new UDTException("Table 『" + tableName + "』 doesn't exist");
    
            String sql = "select conname,conkey from pg_constraint " +
                    "where conrelid=(SELECT oid FROM pg_class WHERE relname = '" + table.getPhysicalName() + "') and contype='u'";
            Statement st = _connection.createStatement();
            
            ResultSet rs = st.executeQuery(sql);
            int[] indexes = null;
            UniqueInformation ui = null;
            while(rs.next())
            {
                // conkey comes back as an SQL array whose elements are read as Numbers, so conkey
                // {2,5} becomes the int array [2,5].
                Array array = rs.getArray("conkey");
                Object[] keys = (Object[])array.getArray();
                indexes = new int[keys.length];
                for(int i = 0; i < keys.length; i++)
                    indexes[i] = ((Number)keys[i]).intValue();
                ui = new UniqueInformation(rs.getString("conname"), indexes);
                list.add(ui);
            }
            
            rs.close();
            st.close();
            
            for(UniqueInformation uniq : list)
            {
                sql = "select column_name from information_schema.columns " +
                        "where table_name='" + table.getPhysicalName() + "' " +
                        "and ordinal_position in(-1";
                for(int fieldNumber : uniq.getFieldNumbers())
                {
                    // For field numbers [2,5], the clause becomes "ordinal_position in(-1,2,5);".
                    sql += "," + fieldNumber;
                }
                sql += ");";
                st = _connection.createStatement();
                rs = st.executeQuery(sql);
                while(rs.next())
                {
                    // Column names are appended to the list held by the UniqueInformation in the
                    // order the query returns them, not necessarily in key order.
                    uniq.getFields().add(rs.getString("column_name"));
                }
                rs.close();
                st.close();
            }
        }catch(SQLException ex)
        { 
            throw new RuntimeException("Select Unique occurs an SQLException" , ex);
        }

        return list;
    }

    /**
     * The table name is not normalized. The resolved entity, not the name, is passed to the
     * command.
     */
    public void removeUnique(String tableName, String uniqName) {
        TableEntity table = TableEntity.getTableEntity(_connection, tableName);
        if(table == null)
            throw new UDTException("Table 『" + tableName + "』 doesn't exist");
        CommandExecutor.executeCommand(_connection, new RemoveUniqueCommand(table, uniqName), "Remove Unique");
    }

    /**
     * Copies the varargs into a list and builds the constraint. It then returns the constraint
     * name that SetUniqueCommand holds after execution, which the caller needs later to remove it.
     */
    public String setUnique(String tableName, String... fieldName) {
        
        TableEntity table = TableEntity.getTableEntity(_connection, tableName);
        if(table == null)
            throw new UDTException("Table does not exist:" + tableName);
        
        ArrayList<String> fs = new ArrayList<String>();
        for(String fn:fieldName)
            fs.add(fn);
        
        // The table name given as the first argument is the one the caller passed, while the
        // command below gets the entity's name.
        UniqueInformation uniq = new UniqueInformation(tableName, fs);
        SetUniqueCommand cmd = new SetUniqueCommand(table.getName(), uniq);
        CommandExecutor.executeCommand(_connection, cmd, "Set Unique");
        return cmd.getConstrainName();
    }

    /**
     * Applies an XML table description, in the format getTableInfo produces. An existing table is
     * changed to match the description; a missing one is created with all its fields, uniques and
     * foreign keys.
     */
    public void importTable(Element tableElement) {
        // The name is lower-cased but not trimmed. An empty or absent Name attribute gives "",
        // which is rejected.
        String tableName = tableElement.getAttribute("Name").toLowerCase();
        if(tableName.equals(""))
            throw new RuntimeException("Table name can not be empty");
        
        if(_owner == null)
            throw new UDTException("Missing require parameter : Owner");
        
        if(_sharer == null)
            throw new UDTException("Missing require parameter : Sharer");

        TableEntity table = null;
        try
        {
            table = TableEntity.getTableEntity(_connection, tableName);
        }catch(Exception ex)
        {
            throw new RuntimeException("Get Table Entity occured a Exception.",ex);
        }
        
        ArrayList<FieldInformation> fields = new ArrayList<FieldInformation>();
        // All Field, Unique and ForeignKey children are parsed before any change is planned. A
        // malformed element therefore fails before any command runs.
        for(Element fieldElement : XmlUtil.selectElements(tableElement, "Field"))
        {
            FieldInformation info = new FieldInformation(fieldElement);
            fields.add(info);
        }
        
        ArrayList<UniqueInformation> newUniqs = new ArrayList<UniqueInformation>();
        for(Element uniqElement : XmlUtil.selectElements(tableElement, "Unique"))
        {
            UniqueInformation u = new UniqueInformation(tableName, uniqElement);
            newUniqs.add(u);
        }
        
        ArrayList<ForeignKeyInfo> newKeys = new ArrayList<>();
        for(Element fkElement : XmlUtil.selectElements(tableElement, "ForeignKey"))
        {
            // Foreign key parsing uses the connection, so the referenced tables are resolved
            // against the live database.
            ForeignKeyInfo key = ForeignKeyInfo.parse(_connection, fkElement);
            newKeys.add(key);
        }
        
        // For an existing table it builds one command list: field removals and changes, field
        // additions, unique changes, then foreign key changes.
        if(table != null)
        {
            //exist
            ArrayList<ICommand> cmds = new ArrayList<ICommand>();
            
            List<FieldInformation> oriFields = this.listField(tableName);
            
            // Each current field is matched to an incoming field by name, ignoring case. An
            // unmatched field is removed; a matched one gets one command per property that
            // differs.
            for(FieldInformation f : oriFields)
            {
                FieldInformation equalsField = null;
                
                //remove field
                for(FieldInformation field : fields)
                {                    
                    if(field.getName().equalsIgnoreCase(f.getName()))
                    {
                        equalsField = field;
                        break;
                    }
                }
    
                if(equalsField == null)
                {
                    cmds.add(new RemoveFieldCommand(tableName, f.getName()));
                }
                else
                {   //alter field part
                    //alter data type
                    if(equalsField.getDataType() != f.getDataType())
                    {
                        cmds.add(new AlterFieldDataTypeCommand(tableName, f.getName(), equalsField.getDataType()));
                    }
                    if(equalsField.isIndexed() != f.isIndexed())
                    {
                        cmds.add(new AlterFieldIndexedCommand(tableName, f.getName(), equalsField.isIndexed()));
                    }
                    if(equalsField.isAllowNull() != f.isAllowNull())
                    {
                        cmds.add(new AlterFieldAllowNullCommand(tableName, f.getName(), equalsField.isAllowNull()));
                    }
                    // When only one side has a default, it is set or dropped to match the incoming
                    // side. When both sides agree on having one, a differing value is set, so "0"
                    // becomes "1" with one AlterFieldSetDefaultCommand.
                    if(equalsField.hasDefaultValue() != f.hasDefaultValue())
                    {
                        if(equalsField.hasDefaultValue())
                        {
                            cmds.add(new AlterFieldSetDefaultCommand(tableName, f.getName(), equalsField.getDefaultValue()));
                        }
                        else
                        {
                            cmds.add(new AlterFieldDropDefaultCommand(tableName, f.getName()));
                        }
                    }
                    else if(!equalsField.getDefaultValue().equals(f.getDefaultValue()))
                    {
                        cmds.add(new AlterFieldSetDefaultCommand(tableName, f.getName(), equalsField.getDefaultValue()));
                    }
                }

            }
            
            //add field
            for(FieldInformation field:fields)
            {
                boolean contains = false;
                for(FieldInformation f : oriFields)
                {
                    if(f.getName().equalsIgnoreCase(field.getName()))
                    {
                        contains = true;
                        break;
                    }
                }
                
                if(!contains)
                {
                    try {
                        cmds.add(new AddFieldCommand(tableName, field));
                    } catch (InvalidNameException e) {
                        throw new UDTException("Field name is invalid.",e);
                    }
                }
            }
            
            //unique
            List<UniqueInformation> uniqs = this.listUniques(tableName);
            for(UniqueInformation u : uniqs)
            {
                UniqueInformation equalsUniq = null;
                for(UniqueInformation newUniq : newUniqs)
                {
                    if(newUniq.getUniqueName().equalsIgnoreCase(u.getUniqueName()))
                    {
                        equalsUniq = newUniq;
                        break;
                    }
                }
                if(equalsUniq == null)
                {
                    cmds.add(new RemoveUniqueCommand(table, u.getUniqueName()));
                }
                else if(!equalsUniq.equals(u))
                {
                    cmds.add(new RemoveUniqueCommand(table, equalsUniq.getUniqueName()));
                    cmds.add(new SetUniqueCommand(table.getName(), equalsUniq));
                }
            }

            // Incoming constraints whose names match none of the current ones are added.
            for(UniqueInformation newUniq : newUniqs)
            {
                boolean contains = false;
                for(UniqueInformation u : uniqs)
                {
                    if(u.getUniqueName().equalsIgnoreCase(newUniq.getUniqueName()))
                    {
                        contains = true;
                        break;
                    }
                }
                if(!contains)
                {
                    cmds.add(new SetUniqueCommand(table.getName(), newUniq));
                }
            }
            
            //foreign key
            List<ForeignKeyInfo> keys = this.listForeignKeys(tableName);
            for(ForeignKeyInfo oriKey : keys)
            {
                ForeignKeyInfo equalsKey = null;
                for(ForeignKeyInfo newKey : newKeys)
                {
                    if(newKey.generateName().equalsIgnoreCase(oriKey.generateName()))
                    {
                        equalsKey = newKey;
                        break;
                    }
                }
                if(equalsKey == null)
                {
                    cmds.add(new RemoveForeignKeyCommand(table.getName(), oriKey.getForeignKeyName()));
                }
            }
            for(ForeignKeyInfo newKey : newKeys)
            {
                ForeignKeyInfo equalsKey = null;
                for(ForeignKeyInfo oriKey : keys)
                {
                    if(oriKey.generateName().equalsIgnoreCase(newKey.generateName()))
                    {
                        equalsKey = oriKey;
                        break;
                    }
                }
                if(equalsKey == null)
                {
                    cmds.add(new AddForeignKeyCommand(newKey));
                }
            }

            // All planned commands go to the executor together. An empty list results when the
            // description matches the table.
            CommandExecutor.executeCommands(_connection, cmds, "Import Table");
        }
        else
        {
            //not exist, create table directly.
            createTable(tableName, fields , newUniqs , newKeys);
        }
    }

    /**
     * Same checks as the other createTable overloads. The commands are ordered as table, fields,
     * uniques, then foreign keys, so each constraint is added after the columns it names.
     */
    public void createTable(String tableName, List<FieldInformation> fields,
            List<UniqueInformation> uniqs , List<ForeignKeyInfo> keys) {
        tableName = tableName.trim().toLowerCase();
        
        if(this.containsTable(tableName))
            throw new UDTException("Table 『" + tableName + "』already exists");
        
        if(_owner == null)
            throw new UDTException("Missing require parameter : Owner");
        
        if(_sharer == null)
            throw new UDTException("Missing require parameter : Sharer");
        
        ArrayList<ICommand> cmds = new ArrayList<>();
        
        try {
            cmds.add(new CreateTableCommand(tableName, _owner, _sharer));
        } catch (InvalidNameException e) {
            throw new UDTException("Table name is invalid.",e);
        }
        
        for(FieldInformation info : fields)
        {
            try {
                cmds.add(new AddFieldCommand(tableName, info));
            } catch (InvalidNameException e) {
                throw new UDTException("Field name is invalid.",e);
            }
        }
        
        for(UniqueInformation uniq :  uniqs)
        {
            // The normalized table name is passed, while the UniqueInformation keeps whatever
            // table name it was built with.
            cmds.add(new SetUniqueCommand(tableName, uniq));
        }
        
        for(ForeignKeyInfo key : keys)
        {
            cmds.add(new AddForeignKeyCommand(key));
        }
        
        CommandExecutor.executeCommands(_connection, cmds, "Create Table");
    }

    /**
     * Builds one ImportTableCommand per Table child and runs them all as one batch. No existence
     * check is made here, unlike importTable.
     */
    public void createTables(Element tableElements) {
        if(_owner == null)
            throw new UDTException("Missing require parameter : Owner");
        
        if(_sharer == null)
            throw new UDTException("Missing require parameter : Sharer");
        
        ArrayList<ICommand> cmds = new ArrayList<ICommand>();
        
        for(Element tableElement : XmlUtil.selectElements(tableElements, "Table"))
        {
            ImportTableCommand cmd;
            try {
                // An invalid table name in any element stops the whole batch before any command
                // executes.
                cmd = new ImportTableCommand(tableElement, _owner, _sharer);
            } catch (InvalidNameException e) {
                throw new UDTException("Table name is invalid.",e);
            }
            cmds.add(cmd);
        }
        
        CommandExecutor.executeCommands(_connection, cmds,  "Create Table");
    }

    /**
     * Returns registered table names as stored in _udt_table, sorted by name, including any
     * recycled "_!_" names.
     */
    public List<String> listTableNames() {
        ArrayList<String> list = new ArrayList<>();
        
        String sql = "select name from _udt_table order by name";
        try {
            PreparedStatement ps = _connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            
            while(rs.next())
            {
                list.add(rs.getString("name"));
            }
            rs.close();
            ps.close();
        }catch(SQLException ex)
        {
            throw new UDTException("List table names occured a sql exception.", ex);
        }
        
        return list;
    }
    
    /**
     * Uses the same lookup as the foreign key part of getTableInfo. It loads every table first
     * because getForeignKeys needs the full collection.
     */
    private List<ForeignKeyInfo> listForeignKeys(String tableName)
    {
        TableInfoCollection tables = this.listTables();
        TableInformation table = tables.getTable(tableName);
        try {
            FKCollection fks = FKCollection.load(_connection);
            return fks.getForeignKeys(tables , table);
        } catch (SQLException ex) {
            throw new UDTException("Load Foreign Key occured a SQLException." , ex);
        }
    }

    /**
     * Runs caller-built commands as given, with no name normalization or checks.
     */
    public void updateSchema(List<ICommand> commands) {
        CommandExecutor.executeCommands(_connection, commands, "Update Schema");
    }

    /**
     * Moves a table in or out of the recycle state by renaming it. Setting it to true renames
     * "scores" to "_!_scores"; setting it to false renames "_!_scores" back to "scores".
     */
    public void setTableRecycle(String tableName, boolean dropping) {
        tableName = tableName.trim().toLowerCase();
        
        String newName = tableName;
        if(dropping)
        {
            // Recycling renames the table from its plain name to the prefixed name.
            newName = "_!_" + tableName;
        }
        else
        {
            // Restoring renames the table from the prefixed name back to its plain name.
            tableName = "_!_" + newName;
        }
        
        RenameTableCommand rtc;
        try {
            rtc = new RenameTableCommand(tableName , newName);
        } catch (InvalidNameException e) {
            throw new UDTException("Table name is invalid.",e);
        }
        CommandExecutor.executeCommand(_connection, rtc, "Set table recycle.");
    }    
}
