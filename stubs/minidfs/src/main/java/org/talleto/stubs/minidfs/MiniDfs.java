// Starts Hadoop's MiniDFSCluster (the served HDFS emulator) on 127.0.0.1 with WebHDFS, until its standard input closes.
package org.talleto.stubs.minidfs;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Arguments: the cluster's base folder, then the HDFS folders to make. Prints "webhdfs http://127.0.0.1:PORT" once
 * the name node and its data node are up, and shuts the cluster down when standard input ends.
 */
public final class MiniDfs {

    public static void main(String[] args) throws Exception {
        Configuration conf = new HdfsConfiguration();
        conf.setBoolean("dfs.webhdfs.enabled", true);
        conf.setBoolean("dfs.permissions.enabled", false);
        conf.set("dfs.namenode.http-address", "127.0.0.1:0");
        conf.set("dfs.datanode.hostname", "127.0.0.1");
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf, new File(args[0])).numDataNodes(1).build();
        try {
            cluster.waitActive();
            for (int i = 1; i < args.length; i++) {
                cluster.getFileSystem().mkdirs(new Path(args[i]));
            }
            InetSocketAddress http = cluster.getNameNode().getHttpAddress();
            System.out.println("webhdfs http://127.0.0.1:" + http.getPort());
            System.out.flush();
            while (System.in.read() >= 0) {
                // runs until the caller closes the pipe
            }
        } finally {
            cluster.shutdown();
        }
    }
}
