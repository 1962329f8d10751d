package ischool.uds.dsa4;

class IDInfo
{
    private int _contractID;
    private int _packageID;
    private int _serviceID;

    IDInfo(int contractID, int packageID, int serviceID)
    {
        this.init(contractID, packageID, serviceID);
    }

    IDInfo(int contractID, int packageID)
    {
        this.init(contractID, packageID, -1);
    }

    IDInfo(int contractID)
    {
        this.init(contractID, -1, -1);
    }

    private void init(int contractID, int packageID, int serviceID)
    {
        _contractID = contractID;
        _packageID = packageID;
        _serviceID = serviceID;
    }

    public int getContractID()
    {
        return _contractID;
    }

    public int getPackageID()
    {
        return _packageID;
    }

    public int getServiceID()
    {
        return _serviceID;
    }
}
