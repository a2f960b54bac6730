/*
 * Drives the proxy end to end as a client would: the stub database servers and the proxy start in
 * this JVM, then JSON requests go out over a socket and the answer text is compared. Each request
 * carries the connection fields of the stub HANA server, a password, a SQL text and its
 * parameters. The answers show converted rows, success for statements without rows, error messages
 * and reuse of one connection.
 */
package de.cyletix.wms.hanaproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Client;
import stubs.Stubs;

class MainTest {
  // HANA_PROXY_PORT, as the build sets it for the tests
  private static final int PORT = 30076;
  /**
   * Connection fields of the stub HANA server without a password, so each test adds its own
   * password field after them.
   */
  private static final String HANA = "'host':'localhost','port':'30015','user':'sa','schema':'PUBLIC'";

  @BeforeAll
  static void start() throws Exception {
    Stubs.main(new String[0]);
    // The proxy's main blocks, so it runs on a daemon thread; Client.send retries a refused
    // connection up to 50 times, 100 ms apart, while it starts.
    Thread proxy = new Thread(() -> Main.main(new String[0]));
    proxy.setDaemon(true);
    proxy.start();
  }

  // Requests and answers are written with ' for "
  private static String send(String request) throws Exception {
    // The swap goes both ways, so a " inside an answer also reads as ' here.
    return Client.send(PORT, request.replace('\'', '"')).trim().replace('"', '\'');
  }

  private static String query(String query, String parameters) throws Exception {
    return send("{" + HANA + ",'password':'secret','query':'" + query + "','parameters':" + parameters + "}");
  }

  @Test
  void queryAnswersItsRowsWithTheValuesConverted() throws Exception {
    // The timestamp parameter ends in :09 but the answer gives '2024-05-06 07:08', so timestamps
    // come to the minute.
    assertEquals("{'resultSet':{'columnCount':10,'columnLabels':['I','B','D','R','M','V','T','TS','C','N'],"
            + "'rows':[[1,12345678901,1.5,2.5,3.25,'text',true,'2024-05-06 07:08','clob',null]]}}",
        query("SELECT CAST(? AS INTEGER) I, CAST(? AS BIGINT) B, CAST(? AS DOUBLE) D, CAST(? AS REAL) R,"
                + " CAST(? AS DECIMAL(5,2)) M, ? V, CAST(? AS BOOLEAN) T, CAST(? AS TIMESTAMP) TS,"
                + " CAST(? AS CLOB) C, NULL N",
            "[1, 12345678901, 1.5, 2.5, 3.25, 'text', true, '2024-05-06 07:08:09', 'clob']"));
  }

  @Test
  void clientsFetchingDatesAtOnceGetTheirOwnDates() throws Exception {
    List<Callable<Integer>> clients = new ArrayList<>();
    for (int day = 10; day < 18; ++day) {
      String date = "2024-05-" + day + " 07:" + day;
      // Each of 8 clients (days 10 to 17) asks for 3000 rows of its own timestamp; for day 12 the
      // answer is searched for '2024-05-12 07:12'. Splitting with limit -1 keeps trailing empty
      // pieces, so pieces minus one counts every match.
      clients.add(() -> query("SELECT CAST(? AS TIMESTAMP) TS FROM SYSTEM_RANGE(1, 3000)", "['" + date + ":00']")
          .split("'" + date + "'", -1).length - 1);
    }
    // One thread per client runs all eight requests at once; 3000 matches in each answer means no
    // client got another's dates.
    for (Future<Integer> dates : Executors.newFixedThreadPool(clients.size()).invokeAll(clients)) {
      assertEquals(3000, dates.get());
    }
  }

  @Test
  void statementsOtherThanQueriesAnswerSuccess() throws Exception {
    assertEquals("{'success':true}", query("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))", "[]"));
    assertEquals("{'success':true}", query("INSERT INTO ITEMS VALUES (?, ?)", "[1, 'pen']"));
    assertEquals("{'resultSet':{'columnCount':1,'columnLabels':['NAME'],'rows':[['pen']]}}",
        query("SELECT NAME FROM ITEMS WHERE ID = ?", "[1]"));
  }

  @Test
  void refusedRequestsAndErrorsAnswerAnErrorMessage() throws Exception {
    assertEquals("{'errorMessage':'Invalid request.'}", send("{" + HANA + ",'password':'','query':'SELECT 1'}"));
    assertEquals("{'errorMessage':'Invalid schema: PUB-LIC'}",
        send("{'host':'localhost','port':'30015','user':'sa','password':'secret','schema':'PUB-LIC','query':'SELECT 1'}"));
    // The stub server's exception class and message are passed on; its quoted table name arrives
    // as an escaped " and reads \' after the swap.
    assertTrue(query("SELECT * FROM MISSING", "[]").startsWith(
        "{'errorMessage':'org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \\'MISSING\\' not found"));
    assertTrue(send("{" + HANA + ",'password':'wrong','query':'SELECT 1'}").contains("Wrong user name or password"));
  }

  @Test
  void columnOfAnUnconvertedTypeEndsTheAnswer() throws Exception {
    // CURRENT_TIMESTAMP is not a converted type, and the answer stops right after the first row
    // opens.
    assertEquals("{'resultSet':{'columnCount':1,'columnLabels':['NOW'],'rows':[[",
        query("SELECT CURRENT_TIMESTAMP NOW", "[]"));
  }

  @Test
  void sameConnectionInfoReusesTheConnection() throws Exception {
    String session = query("SELECT SESSION_ID() S", "[]");
    assertTrue(session.startsWith("{'resultSet'"));
    // Equal SESSION_ID answers mean both requests ran on the same session.
    assertEquals(session, query("SELECT SESSION_ID() S", "[]"));
  }

  @Test
  void obfuscatedPasswordLogsIn() throws Exception {
    // This password field differs from the 'secret' sent elsewhere, yet the login is expected to
    // succeed.
    assertEquals("{'resultSet':{'columnCount':1,'columnLabels':['ONE'],'rows':[[1]]}}",
        send("{" + HANA + ",'password':'d6b1c927dd88faac3849c59e','query':'SELECT 1 ONE'}"));
  }
}
