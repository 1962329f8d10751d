package ischool.dsa.debug.log.saver;

import ischool.dsa.debug.log.Logger;

import java.util.List;

public interface ILogSaver
{    
    public void initialize();
    
    public void save(Logger log) throws Exception;
    
    public void save(List<Logger> logs) throws Exception;
    
    public void saveCompleted();
    
    public String getInformation();
}
