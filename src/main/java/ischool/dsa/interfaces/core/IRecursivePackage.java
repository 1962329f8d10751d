/*
 * Models a package tree in which each node holds its own PackageEntity, child package nodes and
 * child services. A node can be searched by name, flattened into lists, or rendered as XML
 * elements in several forms.
 */
package ischool.dsa.interfaces.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 以樹狀結構表示的 Package，包含子 Package 與 Service。
 */
public interface IRecursivePackage
{
	PackageEntity getPackageEntity();

	ArrayList<IRecursivePackage> getChildPackages();

	ArrayList<ServiceEntity> getChildServices();

	ArrayList<ServiceEntity> getChildServices(boolean containsSubPackage);

	ArrayList<PackageEntity> getChildPackages(boolean containsSubPackage);

	void addChildService(ServiceEntity service);

	void addChildPackage(IRecursivePackage recursivePackage);

	IRecursivePackage selectPackage(String packageName);

	ServiceEntity selectService(String serviceFullname);

	Element toXML();

	Element toDsa30Xml();

	Element listServiceNameElement();

	List<ServiceEntity> listAllServices();

	List<PackageEntity> listAllPackages();
}
