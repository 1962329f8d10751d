/*
 * Stores service contracts in three database tables and runs a stored service on request; each
 * contract holds named packages, and each package holds named services with an XML definition and
 * an enabled flag. The create, rename, set and remove methods first turn names into numeric ids
 * through the private id lookups, which report -1 for a missing row, and then issue one statement
 * per change on the shared connection. The listing and lookup methods join the tables and rebuild
 * ContractInformation, PackageInformation and ServiceInformation trees from the rows. setContract
 * replaces a whole contract from one XML element by validating it, removing any existing contract
 * and replaying the create calls. invoke checks both enabled flags before it hands the service
 * definition to an executor.
 */
package ischool.uds.dsa4;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInfoCollection;
import ischool.uds.ContractInformation;
import ischool.uds.IUDSEngine;
import ischool.uds.PackageInformation;
import ischool.uds.ServiceInformation;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.UDSExecutorProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Implements IUDSEngine over _uds_contract, _uds_package and _uds_service. Packages point to their
 * contract by ref_contract_id and services point to their package by ref_package_id. Contract
 * names are checked for reuse across all contracts, while package and service names are checked
 * only under their own parent, so every lookup walks the full contract, package and service path.
 */
public class UDSEngine implements IUDSEngine
{
    /**
     * Supplied by the caller and shared by every method. The engine closes each statement it opens
     * but never the connection, and only removePackage changes its auto-commit mode, restoring it
     * afterwards.
     */
    private Connection _connection;//資料庫連線物件。

    /** UDS 引擎。
     * 
     * @param connection 資料庫連線物件。
     */
    public UDSEngine(Connection connection) {
        _connection = connection;
    }

    /**
     * Rejects a name that getContractIDInfo already finds, then inserts the contract with its
     * definition serialized to text. The enabled column is not written here, so setContract
     * follows this call with setContractEnabled.
     */
    @Override
    public void createContract(String name, Element definition) {
        try {
            IDInfo id = this.getContractIDInfo(name);

            if (id.getContractID() != -1) {
                throw new UDSException("Contract Name is already used.");
            }

            String sql = "insert into _uds_contract (name,definition) values (?,?);";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, name);
            ps.setString(2, XmlHelper.convertToString(definition));
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Create Contract occured a SQLException.", ex);
        }
    }

    /**
     * The contract must exist and the package name must be free within that contract. The contract
     * id is saved before id is reused for the package lookup, because getPackageIDInfo returns -1
     * for both ids when no package matches.
     */
    @Override
    public void createPackage(String contractName, String packageName) {
        try {
            IDInfo id = this.getContractIDInfo(contractName);
            if (id.getContractID() == -1) {
                throw new UDSException("Contract doesn't exist.");
            }

            int contractID = id.getContractID();

            id = this.getPackageIDInfo(contractName, packageName);
            if (id.getPackageID() != -1) {
                throw new UDSException("Package Name is already used.");
            }

            String sql = "insert into _uds_package (name,ref_contract_id) values (?,?);";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, packageName);
            ps.setInt(2, contractID);
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Create Package occured a SQLException.", ex);
        }
    }

    /**
     * The inner join in getPackageIDInfo fills the contract and package ids together, so either
     * one being -1 means the contract or the package is missing. The service name is then checked
     * only under that same contract and package.
     */
    @Override
    public void createService(String contractName, String packageName, String serviceName, Element serviceDefinition) {
        try {
            IDInfo id = this.getPackageIDInfo(contractName, packageName);
            if (id.getContractID() == -1 || id.getPackageID() == -1) {
                throw new UDSException("Contract/Package doesn't exist.");
            }

            int packageID = id.getPackageID();

            id = this.getServiceIDInfo(contractName, packageName, serviceName);
            if (id.getServiceID() != -1) {
                throw new UDSException("Service Name is already used.");
            }

            String sql = "insert into _uds_service (name,ref_package_id,definition) values (?,?,?);";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, serviceName);
            ps.setInt(2, packageID);
            ps.setString(3, XmlHelper.convertToString(serviceDefinition));
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Create Service occured a SQLException.", ex);
        }
    }

    /**
     * Returns the stored definition parsed back into an element. When no contract has this name,
     * the initial dstr value is parsed in place of a stored definition.
     */
    @Override
    public Element getContractDefinition(String name) {
        try {
            String dstr = "";
            String sql = "select definition from _uds_contract where name=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                dstr = rs.getString("definition");
            }

            rs.close();
            ps.close();

            return XmlHelper.parseXml(dstr);

        } catch (SQLException ex) {
            throw new UDSException("Create Service occured a SQLException.", ex);
        }
    }

    /**
     * Builds the full tree in one query. The two left outer joins give one row per service, plus
     * one row for each package without services and each contract without packages; in those extra
     * rows the missing columns come back null. Example: contract C with package P holding S1 and
     * S2 yields the rows (C,P,S1) and (C,P,S2), so C and P are created on the first row and reused
     * on the second.
     */
    @Override
    public ContractInfoCollection listContract() {
        try {
            String sql = "select c.name as cname, c.definition as cdefinition,c.enabled as cenabled,"
                    + "p.name as pname, s.name as sname, s.enabled as senabled, s.definition as sdefinition"
                    + " from _uds_contract as c"
                    + " left outer join _uds_package as p on c.id=p.ref_contract_id"
                    + " left outer join _uds_service as s on p.id=s.ref_package_id"
                    + " order by c.name,p.name,s.name";
            Statement st = _connection.createStatement();
            ResultSet rs = st.executeQuery(sql);
            ContractInfoCollection list = new ContractInfoCollection();

            while (rs.next()) {
                String contractName = rs.getString("cname");
                String contractDefinition = rs.getString("cdefinition");
                boolean contractEnabled = rs.getBoolean("cenabled");
                Element contractDefinitionElement = XmlHelper.parseXml(contractDefinition);
                ContractInformation contract = new ContractInformation(contractName, contractDefinitionElement, contractEnabled);

                // contains decides whether this contract was already collected from an earlier
                // row. If it was, the new object is dropped and the stored one is used, so its
                // packages keep accumulating; the package check below follows the same pattern.
                if (list.contains(contract)) {
                    contract = list.getContract(contractName);
                } else {
                    list.put(contract);
                }

                String packageName = rs.getString("pname");
                PackageInformation packageInfo = new PackageInformation(packageName);

                if (contract.contains(packageInfo)) {
                    packageInfo = contract.getPackage(packageName);
                } else {
                    contract.put(packageInfo);
                }

                String serviceName = rs.getString("sname");
                String serviceDefinition = rs.getString("sdefinition");
                boolean serviceEnabled = rs.getBoolean("senabled");
                // sdefinition is null on rows without a service, so it is parsed only when
                // present. getBoolean returns false for a null senabled.
                Element serviceDefinitionElement = null;

                if (serviceDefinition != null) {
                    serviceDefinitionElement = XmlHelper.parseXml(serviceDefinition);
                }

                // Each row adds a service entry to its package, including outer-join rows where
                // sname is null.
                ServiceInformation service = new ServiceInformation(serviceName, serviceDefinitionElement, serviceEnabled);
                packageInfo.put(service);
            }

            rs.close();
            st.close();
            return list;
        } catch (SQLException ex) {
            throw new UDSException("List Contract occurs an SQLException", ex);
        }
    }

    /**
     * Deletes children before parents: first the services whose package belongs to the contract,
     * then its packages, then the contract row. This order leaves no service or package row
     * referring to a removed parent. Each delete runs as its own statement under the connection's
     * current commit mode.
     */
    @Override
    public void removeContract(String name) {
        IDInfo id = this.getContractIDInfo(name);
        if (id.getContractID() == -1) {
            throw new UDSException("Contract doesn't exist.");
        }

        try {
            // Services are found through their package because _uds_service holds only
            // ref_package_id, not the contract id.
            String sql = "delete from _uds_service where id in"
                    + " (select s.id from _uds_service as s"
                    + " inner join _uds_package as p on p.id=s.ref_package_id"
                    + " where p.ref_contract_id=?);";

            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setInt(1, id.getContractID());
            ps.executeUpdate();
            ps.close();

            sql = "delete from _uds_package where ref_contract_id=?";
            ps = _connection.prepareStatement(sql);
            ps.setInt(1, id.getContractID());
            ps.executeUpdate();
            ps.close();

            sql = "delete from _uds_contract where id=?";
            ps = _connection.prepareStatement(sql);
            ps.setInt(1, id.getContractID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Remove Contract occured a SQLException.", ex);
        }
    }

    /**
     * Deletes the package's services and then the package in one transaction, so a failure between
     * the two deletes leaves neither one applied.
     */
    @Override
    public void removePackage(String contractName, String packageName) {
        IDInfo id = this.getPackageIDInfo(contractName, packageName);
        if (id.getPackageID() == -1) {
            throw new UDSException("Package doesn't exist.");
        }

        int packageID = id.getPackageID();
        // Defaults to true so the finally block has a value to restore even when reading the
        // current mode fails.
        boolean autoCommit = true;
        try {
            autoCommit = _connection.getAutoCommit();
            _connection.setAutoCommit(false);

            String sql = "delete from _uds_service where ref_package_id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setInt(1, packageID);
            ps.executeUpdate();
            ps.close();

            sql = "delete from _uds_package where id=?";
            ps = _connection.prepareStatement(sql);
            ps.setInt(1, packageID);
            ps.executeUpdate();
            ps.close();

            _connection.commit();
        } catch (SQLException ex) {
            // A failing rollback is ignored so the caller sees the original SQLException wrapped
            // in the UDSException.
            try {
                _connection.rollback();
            } catch (SQLException e) {
            }
            throw new UDSException("Remove Package occured a SQLException.", ex);
        } finally {
            // Restores the caller's auto-commit mode on both success and failure; an error here is
            // ignored.
            try {
                _connection.setAutoCommit(autoCommit);
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Finds the contract by its old name and then updates the name by id. Its packages still refer
     * to it by id, so they stay attached.
     */
    @Override
    public void renameContract(String oldName, String newName) {
        IDInfo id = this.getContractIDInfo(oldName);
        if (id.getContractID() == -1) {
            throw new UDSException("Contract doesn't exist.");
        }

        try {
            String sql = "update _uds_contract set name=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, newName);
            ps.setInt(2, id.getContractID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Rename Contract occured a SQLException.", ex);
        }
    }

    /**
     * Finds the package within its contract and renames it by id. Its services refer to the
     * package id, so they stay attached.
     */
    @Override
    public void renamePackage(String contractName, String packageName, String newName) {
        IDInfo id = this.getPackageIDInfo(contractName, packageName);
        if (id.getPackageID() == -1) {
            throw new UDSException("Package doesn't exist.");
        }

        int packageID = id.getPackageID();

        try {
            String sql = "update  _uds_package set name=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, newName);
            ps.setInt(2, packageID);
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Rename Package occured a SQLException.", ex);
        }
    }

    /**
     * Needs the full contract, package and service path to find the row, then renames it by id.
     */
    @Override
    public void renameService(String contractName, String packageName, String serviceName, String newServiceName) {
        IDInfo id = this.getServiceIDInfo(contractName, packageName, serviceName);
        if (id.getServiceID() == -1) {
            throw new UDSException("Service doesn't exist.");
        }

        try {
            String sql = "update  _uds_service set name=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, newServiceName);
            ps.setInt(2, id.getServiceID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Rename Service occured a SQLException.", ex);
        }
    }

    /**
     * Replaces the stored definition with the serialized element. An unknown name throws before
     * any update is run.
     */
    @Override
    public void setContractDefinition(String name, Element definition) {
        IDInfo id = this.getContractIDInfo(name);
        if (id.getContractID() == -1) {
            throw new UDSException("Contract doesn't exist.");
        }

        try {
            String sql = "update  _uds_contract set definition=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, XmlHelper.convertToString(definition));
            ps.setInt(2, id.getContractID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Set Contract Definition occured a SQLException.", ex);
        }
    }

    /**
     * Writes the contract flag that invoke checks before running any service of this contract.
     */
    @Override
    public void setContractEnabled(String contractName, boolean enabled) {
         IDInfo id = this.getContractIDInfo(contractName);
        if (id.getContractID() == -1) {
            throw new UDSException("Contract doesn't exist.");
        }

        try {
            String sql = "update  _uds_contract set enabled=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setBoolean(1, enabled);
            ps.setInt(2, id.getContractID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Set Contract Enabled occured a SQLException.", ex);
        }
    }

    /**
     * invoke later reads the Type attribute from this stored definition and passes the definition
     * to the executor.
     */
    @Override
    public void setServiceDefinition(String contractName, String packageName, String serviceName, Element serviceDefinition) {
        IDInfo id = this.getServiceIDInfo(contractName, packageName, serviceName);
        if (id.getServiceID() == -1) {
            throw new UDSException("Service doesn't exist.");
        }

        try {
            String sql = "update  _uds_service set definition=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, XmlHelper.convertToString(serviceDefinition));
            ps.setInt(2, id.getServiceID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Set Service Definition occured a SQLException.", ex);
        }
    }

    /**
     * Sets the per-service flag, which invoke checks after the contract flag.
     */
    @Override
    public void setServiceEnabled(String contractName, String packageName, String serviceName, boolean enabled) {
        IDInfo id = this.getServiceIDInfo(contractName, packageName, serviceName);
        if (id.getServiceID() == -1) {
            throw new UDSException("Service doesn't exist.");
        }

        try {
            String sql = "update  _uds_service set enabled=? where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setBoolean(1, enabled);
            ps.setInt(2, id.getServiceID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Set Service Enabled occured a SQLException.", ex);
        }
    }

    /**
     * Returns an IDInfo built from the contract id alone, using -1 when no contract has this name;
     * callers treat -1 as not found. SQL errors are rethrown as UDSException, so callers outside a
     * try block still get the engine's exception type.
     */
    private IDInfo getContractIDInfo(String contractName) {
        int contractID = -1;
        try {
            String sql = "select id from _uds_contract where name=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, contractName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                contractID = rs.getInt("id");
            }

            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new UDSException("getContractID occured a SQLException.", ex);
        }

        return new IDInfo(contractID);
    }

    /**
     * The inner join matches only when the contract exists and has a package of that name. If
     * either is missing, both ids stay -1; only the first row is read.
     */
    private IDInfo getPackageIDInfo(String contractName, String packageName) {
        int contractID = -1;
        int packageID = -1;
        try {
            String sql = "select p.id as pid,c.id as cid from _uds_contract as c"
                    + " inner join _uds_package as p on p.ref_contract_id=c.id"
                    + " where c.name=? and p.name=?";

            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, contractName);
            ps.setString(2, packageName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                packageID = rs.getInt("pid");
                contractID = rs.getInt("cid");
            }

            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new UDSException("getPackageIDInfo occured a SQLException.", ex);
        }

        return new IDInfo(contractID, packageID);
    }

    /**
     * Resolves all three ids through two inner joins on the three names. A missing contract,
     * package or service leaves all three ids at -1.
     */
    private IDInfo getServiceIDInfo(String contractName, String packageName, String serviceName) {
        int contractID = -1;
        int packageID = -1;
        int serviceID = -1;
        try {
            String sql = "select p.id as pid,c.id,s.id as sid,c.id as cid from _uds_contract as c"
                    + " inner join _uds_package as p on p.ref_contract_id=c.id"
                    + " inner join _uds_service as s on s.ref_package_id=p.id"
                    + " where c.name=? and p.name=? and s.name=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setString(1, contractName);
            ps.setString(2, packageName);
            ps.setString(3, serviceName);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                packageID = rs.getInt("pid");
                contractID = rs.getInt("cid");
                serviceID = rs.getInt("sid");
            }

            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new UDSException("getServiceIDInfo occured a SQLException.", ex);
        }

        return new IDInfo(contractID, packageID, serviceID);
    }

    /**
     * Returns a ContractInformation holding just the requested package and its one service, or
     * null when the contract, package or service is not found. invoke relies on that null to
     * report a missing service.
     */
    @Override
    public ContractInformation getServiceInContract(String contractName, String packageName, String serviceName) {
        try{
        String sql="select c.definition as cd,c.enabled as ce,s.definition as sd,s.enabled as se from _uds_contract as c" +
                   " inner join _uds_package as p on c.id=p.ref_contract_id" +
                   " inner join _uds_service as s on p.id=s.ref_package_id" +
                   " where c.name=? and p.name=? and s.name=?";
        PreparedStatement ps=_connection.prepareStatement(sql);
        ps.setString(1, contractName);
        ps.setString(2, packageName);
        ps.setString(3, serviceName);
        ResultSet rs=ps.executeQuery();
        ContractInformation contract=null;
        if(rs.next()){
            //Contract Element.
            String contractDefinition=rs.getString("cd");
            boolean contractEnabled=rs.getBoolean("ce");
            Element contractDefinitionElement=XmlHelper.parseXml(contractDefinition);

            contract=new ContractInformation(contractName,contractDefinitionElement,contractEnabled);
            PackageInformation packageInfo=new PackageInformation(packageName);
            contract.put(packageInfo);

            //Service Element.
            String serviceDefinition=rs. getString("sd");
            boolean serviceEnabled=rs.getBoolean("se");
            Element serviceDefinitionElement=XmlHelper.parseXml(serviceDefinition);

            ServiceInformation service=new ServiceInformation(serviceName,serviceDefinitionElement,serviceEnabled);
            packageInfo.put(service);
        }
        rs.close();
        ps.close();


        return contract;

        } catch (SQLException ex) {
            throw new UDSException("Get Service In Contract occurs an SQLException", ex);
        }
    }

    @Override
    public void removeService(String contractName, String packageName, String serviceName) {
        IDInfo id = this.getServiceIDInfo(contractName, packageName, serviceName);
        if (id.getServiceID() == -1) {
            throw new UDSException("Service doesn't exist.");
        }

        try {
            String sql = "delete from  _uds_service where id=?";
            PreparedStatement ps = _connection.prepareStatement(sql);
            ps.setInt(1, id.getServiceID());
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new UDSException("Remove Service occured a SQLException.", ex);
        }
    }

    /**
     * Runs one service. It loads the single-service contract tree and refuses the call when the
     * contract or the service is disabled. It then picks an executor by the Type attribute of the
     * service definition, initializes it with the service name, the definition and the caller's
     * context, and only then calls execute.
     */
    @Override
    public void invoke(String contractName, String packageName, String serviceName, IServiceContext context) {
        ContractInformation contract = this.getServiceInContract(contractName, packageName, serviceName);
        if (contract == null) {
            throw new UDSException("Contract doesn't exist : " + contractName);
        }

        // Both lookups find their entries whenever contract is not null, because
        // getServiceInContract adds the package and the service before returning it.
        PackageInformation packageInfo = contract.getPackage(packageName);
        ServiceInformation service = packageInfo.getService(serviceName);

        // The contract flag is checked before the service flag, so a disabled contract reports the
        // contract error even when the service is also disabled.
        if (!contract.isEnabled()) {
            throw new UDSException("Contract is not allowed to access.");
        }

        if (!service.isEnabled()) {
            throw new UDSException("Service is not allowed to access.");
        }

        Element sd = service.getDefinition();
        String type = sd.getAttribute("Type");
        IExecutor exe = UDSExecutorProvider.createInstance(type);
        exe.initialize(serviceName, sd, context);
        exe.execute();
    }

    /**
     * Same as getContractInfo(contractName, false): contract fields only, with no packages loaded.
     */
    @Override
    public ContractInformation getContractInfo(String contractName) {
        return getContractInfo(contractName, false);
    }

    /**
     * Reads the contract row first. With containsServices it then loads every package of that
     * contract with its services through a left outer join, so packages without services still
     * appear, empty. When no contract matches, id stays -1 and ci stays null.
     */
    @Override
    public ContractInformation getContractInfo(String contractName, boolean containsServices) {
        try {
            String sql="select * from _uds_contract where name=?";
            PreparedStatement ps=_connection.prepareStatement(sql);
            ps.setString(1, contractName);
            ResultSet rs=ps.executeQuery();
            ContractInformation ci=null;

            int id=-1;
            if(rs.next()) {
                id=rs.getInt("id");
                String name=rs.getString("name");
                String definitionStr=rs.getString("definition");
                boolean enabled=rs.getBoolean("enabled");
                Element definition=XmlHelper.parseXml(definitionStr);
                ci=new ContractInformation(name,definition,enabled);
            }
            rs.close();
            ps.close();

            if(containsServices ){
                sql="select p.name as pname, s.name as sname,s.definition,s.enabled from _uds_package as p"+
                " left outer join _uds_service as s on p.id=s.ref_package_id"+
                " where p.ref_contract_id=?"+
                " order by pname,sname";
                ps=_connection.prepareStatement(sql);
                ps.setInt(1, id);
                rs=ps.executeQuery();

                // Rows come ordered by package and then service name. For package A with S1 and S2
                // and package B with none, the rows (A,S1), (A,S2) and (B,null) give A two
                // services and B none.
                while(rs.next()){
                    String pname=rs.getString("pname");
                    String sname=rs.getString("sname");
                    String definition=rs.getString("definition");
                    boolean enabled=rs.getBoolean("enabled");
                    PackageInformation pi=null;
                    
                    // A package is added the first time its name appears and is fetched back by
                    // name on every row, so pi always refers to the stored instance.
                    if(!ci.contains(pname))  {
                        pi=new PackageInformation(pname);
                        ci.put(pi);
                    }
                    
                    pi=ci.getPackage(pname);

                    // A null sname marks a package with no services, and no service is added for
                    // that row.
                    if(sname!=null) {
                        Element dElement=XmlHelper.parseXml(definition);
                        ServiceInformation si=new ServiceInformation(sname,dElement,enabled);
                        pi.put(si);
                    }
                }
                rs.close();
                ps.close();

                return ci;
            } else {
                return ci;
            }
        } catch (SQLException ex) {
            throw new UDSException("Get ContractInfo occurs an SQLException", ex);
        }
    }

    /**
     * Replaces a whole contract from one element. The element needs Name and Enabled attributes
     * and a Definition child. Each Package child needs a Name and holds Service children, and each
     * service needs Name, Enabled and a Definition child. All checks run before any write, so a
     * malformed element throws while an existing contract is still intact.
     */
    @Override
    public void setContract(Element contractElement) {
        //確認合約的必要元件。
        String contractName = contractElement.getAttribute("Name");
        // getAttribute returns an empty string for an absent attribute, so this check covers both
        // a missing and a blank Name.
        if (contractName.isEmpty()) {
            throw new UDSException("Contract 缺少必要屬性 : Name");
        }

        // Enabled is tested with hasAttribute instead, because only its presence is required here
        // and its text is converted afterwards.
        if (!contractElement.hasAttribute("Enabled")) {
            throw new UDSException("Contract 缺少必要屬性 : Enabled");
        }

        boolean contractEnabled = Converter.toBoolean(contractElement.getAttribute("Enabled"));

        Element contractDefinition = XmlUtil.selectElement(contractElement, "Definition");
        if (contractDefinition == null) {
            throw new UDSException("Contract 缺少 Definition");
        }

        //確認套件內的必要元件。
        for (Element packageElement : XmlUtil.selectElements(contractElement, "Package")) {
            String packageName = packageElement.getAttribute("Name");
            
            if (packageName.isEmpty()) {
                throw new UDSException("Package 缺少必要屬性 : Name");
            }

            //確認服務的必要元件。
            for (Element serviceElement : XmlUtil.selectElements(packageElement, "Service")) {
                String serviceName = serviceElement.getAttribute("Name");
                Element serviceDefinition = XmlUtil.selectElement(serviceElement, "Definition");

                if (serviceName.isEmpty()) {
                    throw new UDSException("Service 缺少必要屬性 : Name");
                }
                
                if (!serviceElement.hasAttribute("Enabled")) {
                    throw new UDSException("Service 缺少必要屬性 : Enabled");
                }
                
                if (serviceDefinition == null) {
                    throw new UDSException("Service 缺少 Definition");
                }
            }
        }

        //檢查合約是否已存在。
        ContractInformation contract =this.getContractInfo(contractName);
        // An existing contract is removed together with all its packages and services, so the
        // element fully replaces it rather than merging into it.
        if (contract != null) {
            //開始移除舊的合約。
            this.removeContract(contractName);
        }

        // Recreation follows the parent-before-child order the create methods require: the
        // contract, then its enabled flag, then each package, then each service followed by its
        // enabled flag.
        this.createContract(contractName,contractDefinition);
        this.setContractEnabled(contractName, contractEnabled);
        for(Element packageElement:XmlUtil.selectElements(contractElement,"Package")) {
            String packageName=packageElement.getAttribute("Name");
            // A Package or Service name repeated in the element makes the matching create call
            // throw after the earlier parts have already been written.
            this.createPackage(contractName, packageName);
            for(Element serviceElement:XmlUtil.selectElements(packageElement, "Service")) {
                String serviceName=serviceElement.getAttribute("Name");
                boolean serviceEnabled=Converter.toBoolean(serviceElement.getAttribute("Enabled"));
                Element serviceDefinition=XmlUtil.selectElement(serviceElement, "Definition");
                this.createService(contractName, packageName, serviceName, serviceDefinition);
                this.setServiceEnabled(contractName, packageName, serviceName, serviceEnabled);
            }
        }
    }

    /**
     * Moves a contract into or out of a recycled state through a name prefix. Dropping renames it
     * to "_!_" plus the name and disables it; restoring removes the prefix and enables it.
     * Example: dropping "Grades" gives "_!_Grades" with enabled set to false, and calling again
     * with dropping false renames it back to "Grades" with enabled set to true.
     */
    @Override
    public void setContractRecycle(String contractName, boolean dropping) {
        String oldName;
        String newName;

        if (dropping) {
            oldName = contractName;
            newName = "_!_" + contractName;
        } else {
            oldName = "_!_" + contractName;
            newName = contractName;
        }

        this.renameContract(oldName, newName);
        // Runs after the rename, so the contract is looked up under its new name.
        this.setContractEnabled(newName, !dropping);
    }
}
