/*
 * Tests a proxy answer that echoes the parsed request and carries a success flag, on port 30075.
 * send strips the echo, so most checks compare only the outcome. The tests show rows with
 * timestamps kept to the second, one connection per request, errors prefixed with
 * java.lang.Exception, and defaults for a missing port or schema.
 */
package de.cyletix.wms.hanaproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Client;
import stubs.Stubs;

class MainTest {
	private static final int PORT = 30075;

	@BeforeAll
	static void start() throws Exception {
		Stubs.main(new String[0]);
		Thread proxy = new Thread(() -> Main.main(new String[0]));
		proxy.setDaemon(true);
		proxy.start();
	}

	// Requests and answers are written with ' for "; the answer without the request that it echoes
	private static String send(String request) throws Exception {
		// The answer is parsed as JSON, so the check sees Gson's compact form rather than the raw
		// text.
		JsonObject answer = JsonParser.parseString(Client.send(PORT, request.replace('\'', '"'))).getAsJsonObject();
		answer.remove("request");
		return answer.toString().replace('"', '\'');
	}

	private static String query(String query, String parameters) throws Exception {
		return send("{'host':'localhost','port':'30015','user':'sa','password':'secret','schema':'PUBLIC',"
				+ "'query':'" + query + "','parameters':" + parameters + "}");
	}

	@Test
	void queryAnswersTheRequestAndItsRows() throws Exception {
		String request = "{'host':'localhost','port':'30015','user':'sa','password':'secret','schema':'PUBLIC',"
				+ "'query':'SELECT CAST(? AS INTEGER) I, CAST(? AS DECIMAL(5,2)) M, ? V, CAST(? AS TIMESTAMP) TS,"
				+ " CAST(? AS CLOB) C, NULL N','parameters':[1,3.25,'text','2024-05-06 07:08:09','clob']}";
		String answer = Client.send(PORT, request.replace('\'', '"'));
		// The raw answer is pretty-printed with the echoed request first, beginning with an
		// "mssql": false the request did not contain.
		assertTrue(answer.startsWith("{\n  \"request\": {\n    \"mssql\": false,\n"));
		// The echo is the request as parsed: mssql is added at the front and the integer 1 comes
		// back as 1.0, while 3.25 stays as sent.
		assertEquals(request.replace("{", "{'mssql':false,").replace("[1,", "[1.0,"),
				JsonParser.parseString(answer).getAsJsonObject().get("request").toString().replace('"', '\''));
		// Here the timestamp keeps its seconds, '2024-05-06 07:08:09'.
		assertEquals("{'success':true,'resultSet':{'columnCount':6,'columnLabels':['I','M','V','TS','C','N'],"
				+ "'rows':[[1,3.25,'text','2024-05-06 07:08:09','clob',null]]}}", send(request));
	}

	@Test
	void statementsOtherThanQueriesAnswerSuccess() throws Exception {
		assertEquals("{'success':true}", query("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))", "[]"));
		assertEquals("{'success':true}", query("INSERT INTO ITEMS VALUES (?, ?)", "[1, 'pen']"));
		assertEquals("{'success':true,'resultSet':{'columnCount':1,'columnLabels':['NAME'],'rows':[['pen']]}}",
				query("SELECT NAME FROM ITEMS WHERE ID = ?", "[1]"));
	}

	@Test
	void eachRequestClosesItsConnection() throws Exception {
		String sessions = query("SELECT COUNT(*) N FROM INFORMATION_SCHEMA.SESSIONS", "[]");
		assertTrue(sessions.startsWith("{'success':true"));
		// Counting the database's sessions twice gives the same answer, so a request leaves no
		// connection open behind it.
		assertEquals(sessions, query("SELECT COUNT(*) N FROM INFORMATION_SCHEMA.SESSIONS", "[]"));
	}

	@Test
	void refusedRequestsAndErrorsAnswerAnErrorMessage() throws Exception {
		// Without a password the request is refused, and the error text names the exception class.
		assertEquals("{'success':false,'errorMessage':'java.lang.Exception: Invalid request.'}",
				send("{'host':'localhost','port':'30015','user':'sa','schema':'PUBLIC','query':'SELECT 1'}"));
		// With no port and an invalid schema, the schema check is what answers.
		assertEquals("{'success':false,'errorMessage':'java.lang.Exception: Invalid schema: PUB-LIC'}",
				send("{'host':'localhost','user':'sa','password':'secret','schema':'PUB-LIC','query':'SELECT 1'}"));
		assertTrue(query("SELECT * FROM MISSING", "[]").startsWith(
				"{'success':false,'errorMessage':'org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \\'MISSING\\' not found"));
	}

	@Test
	void requestWithoutPortOrSchemaGoesToTheDefaults() throws Exception {
		// With no port or schema, the request still reaches the stub HANA server and runs in
		// schema PUBLIC.
		assertEquals("{'success':true,'resultSet':{'columnCount':1,'columnLabels':['S'],'rows':[['PUBLIC']]}}",
				send("{'host':'localhost','user':'sa','password':'secret','query':'SELECT SCHEMA() S'}"));
	}
}
