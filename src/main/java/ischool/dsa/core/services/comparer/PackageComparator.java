package ischool.dsa.core.services.comparer;

import ischool.dsa.interfaces.core.PackageEntity;

import java.util.Comparator;

public class PackageComparator implements Comparator<PackageEntity> {

    @Override
    public int compare(PackageEntity o1, PackageEntity o2) {
        return o1.getName().compareTo(o2.getName());

    }

}
