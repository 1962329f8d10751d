/*
 * Keeps two registries, one of package entities and one of service entities, each keyed by its
 * dotted full name. Callers fill them with addPackage and addService and then read them back as
 * sorted lists, single lookups or the children of a given package. The name "." stands for the
 * root, where only names without a dot count as direct children. Recursive package views are built
 * over this handler, so they share its registries.
 */
package ischool.dsa.core.services;

import ischool.dsa.core.services.comparer.PackageComparator;
import ischool.dsa.core.services.comparer.ServiceComparator;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.utility.PackageNameParser;
import ischool.dsa.utility.ServiceNameParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PackageHandler
{
	/**
	 * Never stored as a key; the listing methods only compare their argument against it to pick
	 * the top-level branch.
	 */
	public final static String ROOT_PACKAGE_NAME = ".";
	
	/** key: package full name, format "root.sub1.sub2", value: package entity */
	private HashMap<String, PackageEntity> _packages;
	/** key: service full name, value: service entity */
	private HashMap<String, ServiceEntity> _services;
	
	public PackageHandler()
	{
		_packages = new HashMap<String, PackageEntity>();
		_services = new HashMap<String, ServiceEntity>();
	}
	
	public void addPackage(PackageEntity packageEntity)
	{
		// A second package with the same full name replaces the first.
		_packages.put(packageEntity.getFullName(), packageEntity);
	}
	
	public List<PackageEntity> getPackages()
	{
		List<PackageEntity> list = new ArrayList<PackageEntity>();
		for(PackageEntity entity : _packages.values())
		{
			list.add(entity);
		}
		// HashMap order is arbitrary, so the list is sorted to give callers a stable order.
		Collections.sort(list, new PackageComparator());
		return list;
	}
	
	public List<ServiceEntity> getServices()
	{
		List<ServiceEntity> list = new ArrayList<ServiceEntity>();
		for(ServiceEntity entity: _services.values())
		{
			list.add(entity);
		}
		Collections.sort(list, new ServiceComparator());
		return list;
	}
	
	public boolean containsPackage(String packageName)
	{
		return _packages.containsKey(packageName);
	}
	public boolean containsService(String serviceName)
	{
		return _services.containsKey(serviceName);
	}
	
	public void addService(ServiceEntity serviceEntity)
	{
		addService(serviceEntity, true);
	}
	/**
	 * The new entity is stored in either case and replaces any existing one; override only decides
	 * whether setOverride is called on the incoming entity when its name is already taken.
	 */
	public void addService(ServiceEntity serviceEntity, boolean override)
	{
		if(_services.containsKey(serviceEntity.getFullName()) && override)
		{
			ServiceEntity.setOverride(serviceEntity);
		}
		
		_services.put(serviceEntity.getFullName(), serviceEntity);
		
		
	}
	
	public PackageEntity getPackage(String packageName)
	{
		if(_packages.containsKey(packageName))
			return _packages.get(packageName);
		return null;
	}
	
	public ServiceEntity getService(String serviceName)
	{
		if(_services.containsKey(serviceName))
		{
			return _services.get(serviceName);
		}
		return null;
	}
	
	public ArrayList<ServiceEntity> getPackageServices(String packageName)
	{
		ArrayList<ServiceEntity> list = new ArrayList<ServiceEntity>();
		// At the root, a service is a direct child when its key has no dot, for example "svc" but
		// not "a.svc".
		if(packageName.equals(ROOT_PACKAGE_NAME))
		{
			for(String key: _services.keySet())
			{
				if(key.indexOf(".") == -1)
				{
					list.add(_services.get(key));
				}
			}
			return list;
		}
		
		for(String key : _services.keySet())
		{
			// Any other package is matched by the package part that ServiceNameParser takes from
			// each key, and this list is left unsorted.
			ServiceNameParser nameParser = new ServiceNameParser(key);
			if(nameParser.getPackageNameParser().getFullname().equals(packageName))
			{
				list.add(_services.get(key));
			}
		}
		return list;
	}
	
	public ArrayList<PackageEntity> getChildPackage(String packageName)
	{
		ArrayList<PackageEntity> list = new ArrayList<PackageEntity>();
		// With packages "a" and "a.b", the root yields only "a", because "a.b" contains a dot.
		if(packageName.equals(ROOT_PACKAGE_NAME))
		{
			for(String key : _packages.keySet())
			{
				if(key.indexOf(".") == -1)
				{
					list.add(_packages.get(key));
				}
			}
		}
		else
		{
			for(String key : _packages.keySet())
			{
				PackageNameParser nameParser = new PackageNameParser(key);
				if(nameParser.getParentFullName().equals(packageName))
				{
					list.add(_packages.get(key));
				}
			}
		}
		Collections.sort(list, new PackageComparator());
		return list;
	}
	
	public IRecursivePackage createRecursivePackage()
	{
		// The view receives this handler, so packages and services added later are stored where it
		// can reach them.
		return new RecursivePackage(this);
	}
	public IRecursivePackage createRecursivePackage(String packageName)
	{
		return new RecursivePackage(packageName, this);
	}
	
	
	public String toServiceString()
	{
		StringBuilder sb = new StringBuilder();
		for(String key: _services.keySet())
		{
			// Each line pairs a map key with the stored entity's current full name.
			sb.append(key).append(":").append(_services.get(key).getFullName()).append("\n");
		}
		return sb.toString();
	}
	public String toPackageString()
	{
		StringBuilder sb = new StringBuilder();
		for(String key: _packages.keySet())
		{
			sb.append(key).append("\n");
		}
		return sb.toString();
	}
}
