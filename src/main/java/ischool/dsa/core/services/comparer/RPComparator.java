package ischool.dsa.core.services.comparer;

import ischool.dsa.interfaces.core.IRecursivePackage;

import java.util.Comparator;

public class RPComparator implements Comparator<IRecursivePackage> {

    @Override
    public int compare(IRecursivePackage o1, IRecursivePackage o2) {
        return o1.getPackageEntity().getName().compareTo(o2.getPackageEntity().getName());
    }
}
