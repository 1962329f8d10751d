package ischool.dsa.debug.log.manager;

public enum TargetType
{
    // DB 的欄位名稱
    Server("dsa_server_name"),
    Application("dsa_application_name"),
    Contract("dsa_contract_name"),
    Service("dsa_service_name");
    
    private final String _dbColumnName;
    
    private TargetType(String dbColumnName)
    {
        _dbColumnName = dbColumnName;
    }
    
    public String getDBColumn()
    {
        return _dbColumnName;
    }

    public static TargetType valueOfIgnoreCase(String typeName)
    {
        for(TargetType tt : TargetType.values()) {
            if (tt.getDBColumn().equalsIgnoreCase(typeName)) {
                return tt;
            }
            
            if (tt.toString().equalsIgnoreCase(typeName)) {
                return tt;
            }
        }
        
        return TargetType.Service;
    }
}
