package ischool.dsa.core.services.comparer;

import ischool.dsa.interfaces.core.ServiceEntity;

import java.util.Comparator;

public class ServiceComparator implements Comparator<ServiceEntity> {

    @Override
    public int compare(ServiceEntity o1, ServiceEntity o2) {
        return o1.getName().compareTo(o2.getName());
    }

}
