/*
 * Keeps one open SMB share per distinct server, share and credential combination, so callers can
 * reuse a live DiskShare instead of reconnecting each time. getShare builds a ConnectionKey and
 * looks it up. It replaces the cached entry when the connection or share has dropped, or when the
 * entry has sat unused past the idle limit. The access map records the time of each successful
 * lookup. remove drops an entry and force-closes its connection. Every entry comes from one
 * SMBClient with a fixed configuration, and getShare and remove are synchronized on the cache, so
 * they do not interleave.
 */
package com.bravazo.sharedlibrary

import com.hierynomus.mssmb2.SMB2Dialect
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare

import java.util.Objects

import java.util.concurrent.TimeUnit

import okhttp3.internal.closeQuietly

class SMBConnectionCache {
    private val client: SMBClient
    private val connectionCache: MutableMap<ConnectionKey, CachedConnection>
    private val connectionCacheAccess: MutableMap<ConnectionKey, Long>
    /**
     * Value key that compares all five fields, so the same server and share reached with a
     * different user, password or domain gets its own cached connection.
     */
    private class ConnectionKey(
        private val serverAddress: String,
        private val shareName: String,
        private val username: String,
        private val password: String,
        private val domain: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val key = other as ConnectionKey
            return serverAddress == key.serverAddress &&
                    shareName == key.shareName &&
                    username == key.username &&
                    password == key.password &&
                    domain == key.domain
        }
        override fun hashCode(): Int {
            return Objects.hash(serverAddress, shareName, username, password, domain)
        }
    }
    /**
     * Bundles the connection, session and share that were created together. Validity is judged by
     * the connection alone, and getShare checks the share's own connected state separately.
     */
    private class CachedConnection(
        private val connection: Connection,
        private val session: Session,
        val share: DiskShare
    ) {
        val isValid: Boolean
            get() = connection.isConnected

        fun close() {
            connection.closeQuietly()
        }

        // Forcibly closes the connection, regardless if there are any outstanding sessions.
        fun forceClose() {
            connection.close(true)
        }
    }
    /**
     * Signing and encryption are not required, each request waits up to 20 seconds, and the client
     * offers SMB 2.0.2 through 3.1.1 without multi-protocol negotiation.
     */
    init {
        val config = SmbConfig.builder()
            .withSigningRequired(false)
            .withEncryptData(false)
            .withTimeout(20, TimeUnit.SECONDS)
            .withMultiProtocolNegotiate(false)
            .withDialects(
                SMB2Dialect.SMB_3_1_1,
                SMB2Dialect.SMB_3_0_2,
                SMB2Dialect.SMB_3_0,
                SMB2Dialect.SMB_2_1,
                SMB2Dialect.SMB_2_0_2
            )
            .build()
        client = SMBClient(config)
        connectionCache = mutableMapOf()
        connectionCacheAccess = mutableMapOf()
    }

    @Synchronized
    fun getShare(
        serverAddress: String,
        shareName: String,
        username: String,
        password: String,
        domain: String
    ): DiskShare {
        val cacheKey =
            ConnectionKey(serverAddress, shareName, username, password, domain)

        // Check if there's an existing cached connection or create a new one
        var cachedConnection = connectionCache[cacheKey]
        val access = connectionCacheAccess[cacheKey]

        // If no connection exists or the existing connection is not valid, create a new one
        if (cachedConnection == null || !cachedConnection.isValid || !cachedConnection.share.isConnected || expireConnection(access)) {
            if (cachedConnection != null) {
                Logger.log("Alex - closing connection: valid: "+cachedConnection.isValid +" connected: "+cachedConnection.share.isConnected+" expired: "+expireConnection(access))
            }
            cachedConnection?.forceClose()
            cachedConnection = createNewConnection(serverAddress, shareName, username, password, domain)
            connectionCache[cacheKey] = cachedConnection
        }

        // Refreshed on every return, so expiry counts idle time since the last getShare for this
        // key rather than the connection's age.
        connectionCacheAccess[cacheKey] = System.currentTimeMillis()
        return cachedConnection.share
    }

    fun expireConnection(access: Long?): Boolean {
        // Null means no recorded use and counts as expired. Example: with a last access at
        // 1,000,000 ms, a call at 1,300,000 gives 300,000, which is not over 420,000, so the entry
        // is kept. A call at 1,420,001 gives 420,001, so the entry is replaced.
        return access == null || System.currentTimeMillis() - access > 420000L /*7 minutes*/
    }

    @Synchronized
    fun remove(serverAddress: String,
               shareName: String,
               username: String,
               password: String,
               domain: String) {
        val cacheKey = ConnectionKey(serverAddress, shareName, username, password, domain)
        val cachedConnection = connectionCache[cacheKey]
        if (cachedConnection != null) {
            connectionCache.remove(cacheKey)
            // The entry is already out of the map, so a failure while closing is only logged, and
            // the next getShare for this key connects afresh.
            try {
                cachedConnection.forceClose()
            } catch (e: Throwable) {
                Logger.log(e)
            }
        }
    }

    private fun createNewConnection(
        serverAddress: String,
        shareName: String,
        username: String,
        password: String,
        domain: String
    ): CachedConnection {
        // Connects, authenticates with the given user, password and domain, then opens the named
        // share. Any exception here propagates out of getShare before the map is updated, and the
        // cast fails if the share is not a disk share.
        val connection = client.connect(serverAddress)
        val cs = password.toCharArray()
        val ac = AuthenticationContext(username, cs, domain)
        val session = connection.authenticate(ac)
        val share = session.connectShare(shareName) as DiskShare
        return CachedConnection(connection, session, share)

    }
}
