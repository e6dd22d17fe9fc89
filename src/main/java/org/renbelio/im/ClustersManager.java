/*
 * Loads a tenant's detected clusters from the database and turns each one's phrase string into a
 * list of weighted words, keyed by cluster id. getClusters checks the requested topic ids, puts
 * them into an IN clause, binds the tenant id and reads rows over the tenant's read connection. It
 * hands each row's topPhrases to createCluster and releases the connection in a finally block.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"Duplicates", "ConstantConditions"})
public class ClustersManager {

    // Returns null only if the driver class fails to load or no read connection is available. It
    // returns an empty map for null or malformed topics, and on a query exception it logs and
    // returns whatever was mapped so far.
    public static Map<Long, ClusterConversation> getClusters(String logPrefix, Long tenantId, String autoTopics) {
        LogUtil.logDebug(String.format("Agent[%s]: getClusters for Items auto topics[%s]  ", logPrefix, autoTopics));
        Map<Long, ClusterConversation> selectedClusters;
        selectedClusters = new HashMap<>();

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException cnf) {
            LogUtil.logDebug(String.format("Agent[%s]:  getClusters - EXCEPTION drive name", logPrefix));
            return null;
        }

        TenantAccessManager localTenatAccessManager = TenantAccessManager.getInstance();
        ODBCAccess localAccess = localTenatAccessManager.getODBCAccess(tenantId, localTenatAccessManager.READ_CONNECTION);
        if (localAccess == null) {
            return null;
        }
        try {
            // the topic list is spliced into the query, so only a comma separated list of (quoted) ids is accepted
            if (autoTopics == null || !autoTopics.matches("[-0-9\\s,']*")) {
                LogUtil.logDebug(String.format("Agent[%s]:  getClusters - invalid auto topics", logPrefix));
                // This return is inside the try, so the finally block still disconnects before the
                // empty map goes back.
                return selectedClusters;
            }
            String stmt =
                    "SELECT id,topPhrases,clusterName FROM detectedclusters WHERE tenantId = ? AND  id in ( "
                            + autoTopics + " )";
            LogUtil.logDebug(String.format("Agent[%s]:  getClusters query [%s] ", logPrefix, stmt));

            localAccess.CreatePrepareStatement(stmt);
            localAccess.SetField(1, tenantId);
            ResultSet localResultSet = localAccess.Select();
            Long id;
            ClusterConversation clusterConversation;
            while (localResultSet.next()) {
                id = localResultSet.getLong("id");
                // If an id repeats, only its first usable row is kept. A row whose topPhrases is
                // null is skipped, because createCluster returns null for it, so a later row with
                // the same id can still fill that slot.
                clusterConversation = selectedClusters.get(id);
                if (clusterConversation == null) {
                    List<ClusterWord> arrayList = createCluster(localResultSet.getString("topPhrases"));
                    if (arrayList != null) {
                        clusterConversation = new ClusterConversation();
                        clusterConversation.setCluserName(localResultSet.getString("clusterName"));
                        clusterConversation.setListOfWords(arrayList);
                        selectedClusters.put(id, clusterConversation);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logDebug(String.format("Agent[%s]:  getClusters - EXCEPTION select", logPrefix));
        } finally {
            // Runs on every exit from the try, including the early return for invalid topics and
            // any caught exception.
            localAccess.Disconnect();
        }
        return selectedClusters;
    }

    // Splits the text on '|' into entries and each entry on ':' into a word and a float weight, so
    // "price:0.8|delay:0.3" gives two words with weights 0.8 and 0.3. Entries that do not split
    // into exactly two parts are dropped. A bad number ends parsing, and the words read before it
    // are still returned.
    private static List<ClusterWord> createCluster(String topPhrases) {

        if (topPhrases == null)
            return null;

        List<ClusterWord> alist = new LinkedList<>();

        try {
            LogUtil.logDebug(String.format("createCloud [%s]", topPhrases));
            String[] phraseEntries = topPhrases.split("\\|");
            if (phraseEntries == null) {
                String[] wordAndWeight = topPhrases.split(":");
                if ((wordAndWeight != null) && (wordAndWeight.length == 2))
                    alist.add(new ClusterWord(wordAndWeight[0], Float.parseFloat(wordAndWeight[1])));

                LogUtil.logDebug(String.format("createCloud no cloud found [%s]", topPhrases));
                return alist;
            }
            LogUtil.logDebug(String.format("createCloud found [%d] words", phraseEntries.length));

            // An entry such as "a:b:c" splits into three parts and is skipped. An empty entry
            // gives one part and is skipped too.
            for (int index = 0; index < phraseEntries.length; index++) {
                String[] wordAndWeight = phraseEntries[index].split(":");
                if ((wordAndWeight != null) && (wordAndWeight.length == 2))
                    alist.add(new ClusterWord(wordAndWeight[0], Float.parseFloat(wordAndWeight[1])));
            }

        } catch (Exception ex) {
            LogUtil.logException(ex, "EXCEPTION: createCluster");
        }
        return alist;
    }
}
