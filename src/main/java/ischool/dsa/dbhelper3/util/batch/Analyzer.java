package ischool.dsa.dbhelper3.util.batch;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.xml.XmlElement;
import ischool.xml.evaluation.EvalItem;
import ischool.xml.exception.NodeNotFoundException;

public class Analyzer
{
	public synchronized static AnalyzedResult analyze(IAnalyzedList analyzedList,XmlElement recordElement)
	{
		String path = analyzedList.getPath();
		recordElement = recordElement.selectElement(path);
		if(recordElement == null)
		{
			DBHelperError.SERVICE_DEFINITION_ERROR.throwException(analyzedList,"Path not found : "+path);
		}

		AnalyzedResult evals = new AnalyzedResult();
		for(IAnalyzable analyzable : analyzedList.listAnalyzable())
		{
			try
			{
				EvalItem item = recordElement.evaluate(analyzable.getPath());
				evals.add(analyzable,item);
			}
			catch(NodeNotFoundException ex)
			{
				// PASS
			}
		}
		return evals;
	}
}
