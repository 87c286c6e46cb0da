package org.talleto.addon.ha.cluster;

import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.HaMessageTopic;
import org.springframework.stereotype.Service;

@Service
public interface HazelcastService {

    /**
     * Must run before the other calls, which all use the instance it creates.
     */
    void init();

    boolean tryLockOnMap(String mapName, String key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    boolean isLockOnMap(String mapName, String key);

    void unlockOnMap(String mapName, String key);

    /**
     * Releases the key whatever thread or member holds it.
     */
    void forceUnlockOnMap(String mapName, String key);

    <E extends HaMessage> void sendMessage(HaMessageTopic haMessageTopic, @Nullable E message);

    <K, V> IMap<K, V> getMap(String mapName);

    /**
     * The cluster-wide lock of that name.
     */
    ILock getLock(String lockName);

    void shutdown();

    /**
     * Checks the DB for all the active servers and introduces them to the current Hazelcast instance
     */
    void introduceMembers();

    /**
     * The parameter is a map name. Returns how many entries that map holds.
     */
    int lockingMapSize(String key);

    /**
     * @return list of resources under lock.
     */
    Set<String> lockingMapKeySet(String key);
}
