package ischool.dsa.core.services;

import ischool.dsa.core.services.comparer.PackageComparator;
import ischool.dsa.core.services.comparer.RPComparator;
import ischool.dsa.core.services.comparer.ServiceComparator;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.PackageNameParser;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class RecursivePackage implements IRecursivePackage
{
	private PackageEntity _packageEntity;
	private PackageHandler _cache;
	
	/** child package entities */
	private ArrayList<IRecursivePackage> _childPackages;
	/** services directly in this package */
	private ArrayList<ServiceEntity> _childServices;
	
	public RecursivePackage(PackageHandler cache)
	{
		init(PackageHandler.ROOT_PACKAGE_NAME, cache);
	}
	
	public RecursivePackage(String packageName, PackageHandler cache)
	{
		init(packageName, cache);
	}
	
	private void init(String packageName, PackageHandler cache)
	{
		_cache = cache;
		
		if(!cache.containsPackage(packageName))
		{
			throw new DSAServerException(
					DSStatus.ServiceNotFound("Package不存在:" + packageName + ":" + cache.toPackageString()));
		}
		_packageEntity = cache.getPackage(packageName);
		
		_childServices = cache.getPackageServices(packageName);
		
		_childPackages = new ArrayList<IRecursivePackage>();
		ArrayList<PackageEntity> childPackages = cache.getChildPackage(packageName);
		for(PackageEntity pe : childPackages)
		{
			RecursivePackage rp = new RecursivePackage(pe.getFullName(), cache);
			_childPackages.add(rp);
		}
	}
	

	@Override
	public PackageEntity getPackageEntity()
	{
		return _packageEntity;
	}
	@Override
	public ArrayList<IRecursivePackage> getChildPackages()
	{
		Collections.sort(_childPackages, new RPComparator());
		return _childPackages;
	}
	@Override
	public ArrayList<ServiceEntity> getChildServices()
	{
		Collections.sort(_childServices, new ServiceComparator());
		return _childServices;
	}
	
	@Override
	public void addChildService(ServiceEntity service)
	{
		service.setSource("Parent");
		_childServices.add(service);
	}
	@Override
	public void addChildPackage(IRecursivePackage recursivePackage)
	{
		setAllServiceSource(recursivePackage);
		_childPackages.add(recursivePackage);
	}
	private void setAllServiceSource(IRecursivePackage rp)
	{
		for(ServiceEntity service : rp.getChildServices())
		{
			service.setSource("Parent");
		}
		
		for(IRecursivePackage sub : rp.getChildPackages())
		{
			setAllServiceSource(sub);
		}
		
	}
	
	/**
	 * 取得所有Package下的所有Service
	 */
	@Override
	public ArrayList<ServiceEntity> getChildServices(boolean containsSubPackage)
	{
		ArrayList<ServiceEntity> list = new ArrayList<ServiceEntity>();
		for(ServiceEntity service : _childServices)
		{
			list.add(service);
		}
		if(containsSubPackage)
		{
			for(IRecursivePackage subPackage : _childPackages)
			{
				ArrayList<ServiceEntity> sublist =  subPackage.getChildServices(containsSubPackage);
				for(ServiceEntity subservice: sublist)
				{
					list.add(subservice);
				}
			}
		}
		Collections.sort(list, new ServiceComparator());
		return list;
	}
	
	/**
	 * 取得Package下的所有sub packages
	 */
	@Override
	public ArrayList<PackageEntity> getChildPackages(boolean containsSubPackage)
	{
		ArrayList<PackageEntity> list = new ArrayList<PackageEntity>();
		list.add(_packageEntity);
		if(containsSubPackage)
		{
			for(IRecursivePackage subPackage : _childPackages)
			{
				ArrayList<PackageEntity> sublist =  subPackage.getChildPackages(containsSubPackage);
				for(PackageEntity sub: sublist)
				{
					list.add(sub);
				}
			}
		}
		Collections.sort(list, new PackageComparator());
		return list;
	}
	
	@Override
	public IRecursivePackage selectPackage(String packageName)
	{
		if(packageName.equals("")) packageName = PackageHandler.ROOT_PACKAGE_NAME;
		
		PackageNameParser pnp = new PackageNameParser(packageName);
		if(_packageEntity.getFullName().equals(pnp.getFullname()))
		{
			return this;
		}
		
		for(IRecursivePackage rp: _childPackages)
		{
			IRecursivePackage crp = rp.selectPackage(pnp.getFullname());
			if(crp != null)
			{
				return crp;
			}
		}
		return null;
	}
	
	/**
	 * 取得某一Service
	 */
	@Override
	public ServiceEntity selectService(String serviceFullname)
	{
		for(ServiceEntity se : getChildServices(true))
		{
			if(se.getFullName().equals(serviceFullname))
				return se;
		}
		return null;
	}
	
	/**
	 * 	建立常態公約XML
	 *  <Package Name="test1">
	 *    <Service Name="Add1"/>
	 *    <Package Name="test2"/>
	 *  </Package>
	 */
	@Override
	public Element toXML()
	{
		Element pe = XmlUtil.createElement("Package");
		pe.setAttribute("Name", getPackageEntity().getName());
		// 加入繼承資料
		String pbelong = getPackageEntity().getBelongContractName();
		if(!pbelong.isEmpty())
		{
			pe.setAttribute("Inherit", pbelong);
		}
		
		String bc = getPackageEntity().getBelongContractName();
		if(!bc.isEmpty())
		{
			pe.setAttribute("Inherit",bc);
		}
		Collections.sort(_childServices, new ServiceComparator());
		Collections.sort(_childPackages, new RPComparator());
		
		// 加入子service
		for(ServiceEntity service : _childServices)
		{
			Element se = XmlUtil.addElement(pe, "Service");
			se.setAttribute("Name", service.getName());
			String belong = service.getBelongContractName();
			if(!belong.isEmpty())
			{
				se.setAttribute("Inherit", belong);
			}
			
			// 若override加入屬性
			if(service.isOverride())
				se.setAttribute("Override", "true");
		}
		
		// 將子package轉為XML且加入
		for(IRecursivePackage subPackage : _childPackages)
		{
			XmlUtil.appendElement(pe, subPackage.toXML());
		}
		
		return pe;
	}


	@Override
	public String toString()
	{
		Element xml = toXML();
		return XmlHelper.convertToString(xml);
	}


	@Override
	public Element toDsa30Xml()
	{
		Element packageEle = XmlUtil.createElement("Package");
		packageEle.setAttribute("Name", this.getPackageEntity().getName());
		String bc = getPackageEntity().getBelongContractName();
		if(!bc.isEmpty())
		{
			packageEle.setAttribute("Inherit",bc);
		}
		Collections.sort(_childServices, new ServiceComparator());
		Collections.sort(_childPackages, new RPComparator());
		
		for(ServiceEntity service : _childServices)
		{
			Element serviceElement = XmlUtil.addElement(packageEle, "Service");
			serviceElement.setAttribute("Name", service.getName());
			serviceElement.setAttribute("Source", service.getSource());
			serviceElement.setAttribute("Usage", service.getUsage());
			
			// 加入繼承資料
			bc = service.getBelongContractName();
			if(!bc.isEmpty())
			{
				serviceElement.setAttribute("Inherit",bc);
			}
			
			// 若override加入屬性
			if(service.isOverride())
				serviceElement.setAttribute("Override", "true");
			
			// 加入介面
			Element definition = service.getDefinition();
			for(Element sub : XmlUtil.selectElements(definition))
			{
				XmlUtil.appendElement(serviceElement, sub);
			}
		}
		
		for(IRecursivePackage subPackage : _childPackages)
		{
			XmlUtil.appendElement(packageEle, subPackage.toDsa30Xml());
		}
		return packageEle;
	}
	
	/**
	 * 列出所有服務的名稱：
	 * <Package>
	 * 		<Service>
	 * </Package>
	 */
	@Override
	public Element listServiceNameElement()
	{
		Element pe = XmlUtil.createElement("Package");
		pe.setAttribute("Name", getPackageEntity().getName());
		// 加入繼承資料
		String pbelong = getPackageEntity().getBelongContractName();
		if(!pbelong.isEmpty())
		{
			pe.setAttribute("Inherit", pbelong);
		}
		Collections.sort(_childServices, new ServiceComparator());
		Collections.sort(_childPackages, new RPComparator());
		
		// 加入子service
		for(ServiceEntity service : _childServices)
		{
			Element se = XmlUtil.addElement(pe, "Service");
			se.setAttribute("Name", service.getName());
			String belong = service.getBelongContractName();
			if(!belong.isEmpty())
			{
				se.setAttribute("Inherit", belong);
			}
			
			// 若override加入屬性
			if(service.isOverride())
				se.setAttribute("Override", "true");
		}
		
		// 將子package轉為XML且加入
		for(IRecursivePackage subPackage : _childPackages)
		{
			XmlUtil.appendElement(pe, subPackage.listServiceNameElement());
		}
		
		return pe;
	}


	@Override
	public List<ServiceEntity> listAllServices()
	{
		return _cache.getServices();
	}


	@Override
	public List<PackageEntity> listAllPackages()
	{
		return _cache.getPackages();
	}
	
}
