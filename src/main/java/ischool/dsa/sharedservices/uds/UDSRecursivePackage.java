package ischool.dsa.sharedservices.uds;

import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.PackageNameParser;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.ServiceInformation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class UDSRecursivePackage implements IRecursivePackage {
	private PackageEntity _package;
	private ArrayList<IRecursivePackage> _subPackages;
	private ArrayList<ServiceEntity> _services;
	
	public UDSRecursivePackage(ContractInformation contract){
		_package = new PackageEntity(".", ".", null);
		_subPackages = new ArrayList<IRecursivePackage>();
		_services = new ArrayList<ServiceEntity>();
		
		for(PackageInformation p : contract.listPackage()) {
			UDSRecursivePackage up = new UDSRecursivePackage(p);
			_subPackages.add(up);
		}
	}
	
	public UDSRecursivePackage(PackageInformation packageInfo){
		_package = new PackageEntity(packageInfo.getName(), packageInfo.getName(), null);
		_subPackages = new ArrayList<IRecursivePackage>();
		_services = new ArrayList<ServiceEntity>();
		
		for(ServiceInformation s : packageInfo.listService()) {
			String name = s.getName();
			String fullname = packageInfo.getName() + "." + name;
			String file = XmlHelper.convertToString(s.getDefinition());			
			ServiceEntity se = new ServiceEntity(name, fullname, file);
			_services.add(se);
		}
	}
	
	public UDSRecursivePackage(IRecursivePackage rp){
		_package = rp.getPackageEntity();
		_subPackages = new ArrayList<IRecursivePackage>();
		_services = new ArrayList<ServiceEntity>();
		
		for(IRecursivePackage p : rp.getChildPackages()){
			UDSRecursivePackage urp;
			if (p instanceof UDSRecursivePackage)
				urp = (UDSRecursivePackage) p;
			else
				urp = new UDSRecursivePackage(p);
			_subPackages.add(urp);
		}
		for(ServiceEntity s : rp.getChildServices()){
			_services.add(s);
		}
	}

	@Override
	public void addChildPackage(IRecursivePackage recursivePackage) {
		_subPackages.add(recursivePackage);
	}

	@Override
	public void addChildService(ServiceEntity service) {
		_services.add(service);
	}

	@Override
	public ArrayList<IRecursivePackage> getChildPackages() {
		return _subPackages;
	}

	@Override
	public ArrayList<PackageEntity> getChildPackages(boolean containsSubPackage) {
		ArrayList<PackageEntity> list = new ArrayList<PackageEntity>();
		for(IRecursivePackage p : _subPackages){
			list.add(p.getPackageEntity());
		}
		return list;	
	}

	@Override
	public ArrayList<ServiceEntity> getChildServices() {
		return _services;
	}

	@Override
	public ArrayList<ServiceEntity> getChildServices(boolean containsSubPackage) {
		ArrayList<ServiceEntity> list = new ArrayList<ServiceEntity>();
		for(ServiceEntity service : _services){
			list.add(service);
		}
		if (containsSubPackage){
			for(IRecursivePackage subPackage : _subPackages){
				ArrayList<ServiceEntity> sublist = subPackage.getChildServices(containsSubPackage);
				for(ServiceEntity subservice : sublist){
					list.add(subservice);
				}
			}		
		}
		return list;	
	}

	@Override
	public PackageEntity getPackageEntity() {
		return _package;
	}

	@Override
	public IRecursivePackage selectPackage(String packageName) {
		if (packageName.equals("")){
			packageName = ".";
		}
		
		PackageNameParser pnp =new PackageNameParser(packageName);		
		if (_package.getFullName().equals(pnp.getFullname())){
			return this;
		}
		
		for(IRecursivePackage rp : _subPackages){
			IRecursivePackage crp = rp.selectPackage(pnp.getFullname());
			if (crp != null)
				return crp;
		}
		
		return null;
	}

	@Override
	public ServiceEntity selectService(String serviceFullname) {
		for(ServiceEntity se : _services){
			if (se.getFullName().equals(serviceFullname))
				return se;
		}
		return null;
	}

	@Override
	public Element toXML() {
		Element packageElement = XmlUtil.createElement("Package");
		packageElement.setAttribute("Name", _package.getName());
		
		for(ServiceEntity service : _services){
			Element serviceElement = XmlUtil.addElement(packageElement, "Service");
			serviceElement.setAttribute("Name", service.getName());
			
			Element property = XmlUtil.addElement(serviceElement, "Property");
			property.setAttribute("Name", "Definition");	
			XmlUtil.appendElement(property, service.getDefinition());
		}
		
		for(IRecursivePackage subPackage : _subPackages){
			XmlUtil.appendElement(packageElement, subPackage.toXML());
		}		
		return packageElement;
	}

	@Override
	public Element toDsa30Xml() {
		Element packageElement = XmlUtil.createElement("Package");
		packageElement.setAttribute("Name", _package.getName());
		
		for(ServiceEntity service : _services){
			Element serviceElement = XmlUtil.addElement(packageElement, "Service");
			serviceElement.setAttribute("Name", service.getName());
			serviceElement.setAttribute("Source", service.getSource());
			serviceElement.setAttribute("Usage", service.getUsage());
			
			// --------------------------------------------------------
			// DSA3.0 格式的 Definition <ServiceDescription>
			Element sdElement = XmlUtil.addElement(serviceElement, "ServiceDescription");
			
			// 空白的 <ServiceHelp> 結構
			Element shElement = XmlUtil.addElement(serviceElement, "ServiceHelp");
			
			Element definition = service.getDefinition();
			XmlUtil.appendElement(sdElement, definition);
			XmlUtil.addElement(shElement, "Description");
			XmlUtil.addElement(shElement, "RequestSDDL");
			XmlUtil.addElement(shElement, "ResponseSDDL");
			XmlUtil.addElement(shElement, "Errors");
			XmlUtil.addElement(shElement, "RelatedDocumentServices");
			XmlUtil.addElement(shElement, "Samples");				
			// --------------------------------------------------------
		}
		
		for(IRecursivePackage subPackage : _subPackages){
			XmlUtil.appendElement(packageElement, subPackage.toDsa30Xml());
		}		
		return packageElement;
	}

	@Override
	public Element listServiceNameElement() {
		Element packageElement = XmlUtil.createElement("Package");
		packageElement.setAttribute("Name", _package.getName());
		
		for(ServiceEntity service : _services){
			Element serviceElement = XmlUtil.addElement(packageElement, "Service");
			serviceElement.setAttribute("Name", service.getName());
			
			String belong = service.getBelongContractName();
			if (!belong.isEmpty()){
				serviceElement.setAttribute("Inherit", belong);
			}			
		}
		
		for(IRecursivePackage subPackage : _subPackages){
			XmlUtil.appendElement(packageElement, subPackage.listServiceNameElement());
		}		
		return packageElement;
	}

	@Override
	public List<ServiceEntity> listAllServices() {
		ArrayList<ServiceEntity> services = new ArrayList<ServiceEntity>();
		for(ServiceEntity service : _services){
			services.add(service);
		}
		for(IRecursivePackage rp : _subPackages){
			for(ServiceEntity s : rp.listAllServices()){
				services.add(s);
			}
		}
		return services;
	}

	@Override
	public List<PackageEntity> listAllPackages() {
		ArrayList<PackageEntity> packages = new ArrayList<PackageEntity>();
		packages.add(_package);	
		
		for(IRecursivePackage rp : _subPackages){
			for(PackageEntity s : rp.listAllPackages()){
				packages.add(s);
			}
		}
		return packages;
	}
}
