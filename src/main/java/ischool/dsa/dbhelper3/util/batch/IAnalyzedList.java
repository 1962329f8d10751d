package ischool.dsa.dbhelper3.util.batch;

import java.util.List;

public interface IAnalyzedList
{
	public String getPath();
	public List<IAnalyzable> listAnalyzable();
}
