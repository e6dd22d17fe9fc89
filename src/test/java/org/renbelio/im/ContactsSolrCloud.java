package org.renbelio.im;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;

/**
 * SolrCloud 5.5.5 on localhost with its embedded ZooKeeper and the contacts collection (config from
 * solr/contacts/conf), as a tenant's contactsZooKeeperHosts names it. Started in-process by the contacts test;
 * its main starts it for a run by hand and prints the ZooKeeper hosts for the tenant row.
 */
final class ContactsSolrCloud {
    private ContactsSolrCloud() { }

    /** @param project the project's folder (holding solr/contacts/conf) */
    static MiniSolrCloudCluster start(File project) throws Exception {
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solrcloud"),
                JettyConfig.builder().setContext("/solr").build());
        cluster.uploadConfigDir(new File(project, "solr/contacts/conf"), "contacts");
        cluster.createCollection("contacts", 1, 1, "contacts", Collections.<String, String>emptyMap());
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        MiniSolrCloudCluster cluster = start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("contactsZooKeeperHosts=" + cluster.getZkServer().getZkAddress() + " solr=http://127.0.0.1:" + cluster.getJettySolrRunners().get(0).getLocalPort() + "/solr");
        Thread.currentThread().join();
    }
}
