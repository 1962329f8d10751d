/*
 * Describes one preprocessing step, which PreprocessHandler runs through doProcess.
 */
package ischool.dsa.dbhelper3.preprocess;

public interface IPreprocess {
	void doProcess();
}
