package ischool.dsa.dbhelper3.util.batch;

public interface IAnalyzable
{
	public short getNodeType();
	public String getPath();
}
