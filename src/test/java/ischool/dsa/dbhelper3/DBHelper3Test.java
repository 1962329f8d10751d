package ischool.dsa.dbhelper3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ischool.dsa.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** DBHelper3 services of the demo application (contract public of shared), each on its own table of the demo database. */
public class DBHelper3Test {
	private static final String COLUMNS = "(id serial PRIMARY KEY, name varchar(50) NOT NULL, gender varchar(1), born timestamp, enrolled boolean DEFAULT true, note text)";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.url();
	}

	/** Creates table name with the student columns and the given rows (VALUES list of name, gender, born, enrolled). */
	static void table(String name, String rows) throws Exception {
		TestServer.sql(TestServer.APP_DB, "DROP TABLE IF EXISTS " + name + "; CREATE TABLE " + name + " " + COLUMNS
				+ (rows == null ? "" : "; INSERT INTO " + name + " (name, gender, born, enrolled) VALUES " + rows));
	}

	/** Adds service Demo.DH&lt;name&gt; whose DBHelper3 rule (resource R) holds the given children. */
	static void service(String name, String rule, String resources) throws Exception {
		TestServer.addService("public", "Demo.DH" + name, "<Service><ServiceDescription><Handler ExecType=\"UTIL.DBHELPER3\">"
				+ "<ResourceName>R</ResourceName><Resources><Resource Name=\"R\">" + rule + "</Resource>" + resources
				+ "</Resources></Handler></ServiceDescription></Service>");
	}

	static String call(String name, String request) throws Exception {
		return TestServer.post("demo/public", "<Envelope><Header><TargetService>Demo.DH" + name + "</TargetService>"
				+ "<SecurityToken Type=\"Public\"/></Header><Body>" + request + "</Body></Envelope>");
	}

	static String body(String response) {
		Matcher m = Pattern.compile("<Body>(.*)</Body>", Pattern.DOTALL).matcher(response);
		assertTrue(response, m.find() && response.contains("<Code>0</Code>"));
		return m.group(1);
	}

	static String ids(String response) {
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("<ID>(\\d+)</ID>").matcher(body(response));
		while (m.find())
			sb.append(sb.length() == 0 ? "" : ",").append(m.group(1));
		return sb.toString();
	}

	@Test
	public void selectWithConditionsOrdersPagination() throws Exception {
		table("dh_sel", "('Ann Lee','F','2001-02-03',true),('Bob Ray','M',null,false),('ann smith','F',null,true),('Cy Ann','M',null,true)");
		String comparers = "";
		for (String c : new String[] { "ID,=", "MinID,>=", "IDs,in", "Like,like", "Start,StartWith", "End,EndWith", "Has,Contains",
				"IHas,IContains", "ILike,ilike", "IStart,istartwith", "IEnd,iendwith" })
			comparers += "<Condition Source=\"" + c.split(",")[0] + "\" Target=\"" + (c.contains("ID") ? "id\" Quote=\"false" : "name")
					+ "\" Comparer=\"" + c.split(",")[1] + "\"/>";
		service("Select", "<Action>Select</Action><SQLTemplate><![CDATA[SELECT @@Field FROM dh_sel WHERE @@FieldCond @@Order]]></SQLTemplate>"
				+ "<ResponseRecordElement>Response/Student</ResponseRecordElement>"
				+ "<FieldList Name=\"Field\" Source=\"Field\"><Field Source=\"ID\" Target=\"id\" Mandatory=\"true\"/>"
				+ "<Field Source=\"Name\" Target=\"name\"/><Field Source=\"Gender\" Target=\"gender\"/></FieldList>"
				+ "<Conditions Name=\"FieldCond\" Source=\"Condition\">" + comparers + "</Conditions>"
				+ "<Orders Name=\"Order\" Source=\"Order\"><Order Source=\"Name\" Target=\"name\"/><Order Source=\"ID\" Target=\"id\"/></Orders>"
				+ "<Pagination MaxPageSize=\"3\"/>", "");
		String[][] cases = { { "<ID>2</ID>", "2" }, { "<MinID>3</MinID>", "3,4" }, { "<IDs>1</IDs><IDs>4</IDs>", "1,4" },
				{ "<Like>A*</Like>", "1" }, { "<Start>Bo</Start>", "2" }, { "<End>Ann</End>", "4" }, { "<Has>nn</Has>", "1,3,4" },
				{ "<IHas>ANN</IHas>", "1,3,4" }, { "<ILike>a*</ILike>", "1,3" }, { "<IStart>ANN</IStart>", "1,3" },
				{ "<IEnd>ANN</IEnd>", "4" }, { "<Or><ID>2</ID><Not><MinID>2</MinID></Not></Or><Has>n</Has>", "1" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], ids(call("Select", "<Request><Condition>" + c[0] + "</Condition><Order><ID/></Order></Request>")));
		String page = call("Select", "<Request><Field><All/></Field><Order><ID>DESC</ID></Order>"
				+ "<Pagination><StartPage>2</StartPage><PageSize>3</PageSize></Pagination></Request>");
		assertEquals("<Response><Student><ID>1</ID><Name>Ann Lee</Name><Gender>F</Gender></Student></Response>", body(page));
		String tooBig = call("Select", "<Request><Pagination><StartPage>1</StartPage><PageSize>4</PageSize></Pagination></Request>");
		assertTrue(tooBig, tooBig.contains("DH464"));
	}
}
