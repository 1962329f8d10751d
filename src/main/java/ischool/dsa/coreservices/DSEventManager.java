package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;

public class DSEventManager extends DocumentService {

    public void listenEvent() {
	
    }
    
    public void testEvent() {
	
    }

}
