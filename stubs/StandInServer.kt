/*
 * Stand-in for the three outside services the app calls, which do not exist on this machine:
 *  - the threat update API (data/DatabaseUpdateManager, data/ThreatUpdateManager):
 *      GET /api/v1/database/manifest, GET /api/v1/database/update
 *  - the license portal (ui/screens/LicenseScreen.kt submitPaymentReference): POST /api/v1/payments
 *  - the link-check API (features/BrowserLinkProtection): GET /api/v1/dns/inspect?domain=
 * One server on 127.0.0.1 serves all three; point threat.update.url, license.portal.url and
 * link.check.url at the base URL that start() returns. Data comes from stubs/data/ (or
 * $stubs.dir/data): catalog.json, plans.json, blocklist.txt.
 * Payments are only recorded and answered as pending verification: nothing is ever marked paid
 * or activated here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StandInServer {
    /** The secret ThreatUpdateManager.SIGNING_SECRET verifies manifests with. */
    private const val SIGNING_SECRET = "YOUR_SIGNING_SECRET"

    private var server: HttpServer? = null
    private val payments = LinkedHashMap<String, JSONObject>()

    /** Payment submissions received since start(), oldest first. */
    @Synchronized
    fun submissions(): List<JSONObject> = payments.values.toList()

    /** Starts the server (once) and returns its base URL, http://127.0.0.1:PORT. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return baseUrl(it) }
        val dataDir = File(System.getProperty("stubs.dir") ?: "stubs", "data")
        val catalogFile = JSONObject(File(dataDir, "catalog.json").readText())
        // The payload is built once, so the bytes served are exactly the bytes hashed.
        val payload = JSONObject().put("catalog", catalogFile.getJSONObject("catalog"))
            .toString().toByteArray(Charsets.UTF_8)
        val sha256 = hex(MessageDigest.getInstance("SHA-256").digest(payload))
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIGNING_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val manifest = JSONObject()
            .put("database_version", catalogFile.getLong("database_version"))
            .put("release_id", catalogFile.getString("release_id"))
            .put("sha256", sha256)
            .put("digital_signature", hex(mac.doFinal(sha256.toByteArray(Charsets.UTF_8))))
        val plans = JSONObject(File(dataDir, "plans.json").readText())
        val blocklist = File(dataDir, "blocklist.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }
            .associate { it[0].trim().lowercase() to it }

        payments.clear()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1/database/manifest") { ex ->
            if (check(ex, "GET", "/api/v1/database/manifest")) send(ex, 200, manifest.toString().toByteArray(Charsets.UTF_8))
        }
        s.createContext("/api/v1/database/update") { ex ->
            if (check(ex, "GET", "/api/v1/database/update")) send(ex, 200, payload)
        }
        s.createContext("/api/v1/payments") { ex ->
            if (check(ex, "POST", "/api/v1/payments")) {
                val (code, body) = submitPayment(ex.requestBody.readBytes().toString(Charsets.UTF_8), plans)
                send(ex, code, body.toString().toByteArray(Charsets.UTF_8))
            }
        }
        s.createContext("/api/v1/dns/inspect") { ex ->
            if (check(ex, "GET", "/api/v1/dns/inspect")) {
                val domain = (ex.requestURI.rawQuery ?: "").split('&')
                    .map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == "domain" && it.size == 2 }
                    ?.let { URLDecoder.decode(it[1], "UTF-8").trim().trimEnd('.').lowercase() }
                if (domain.isNullOrEmpty()) {
                    send(ex, 400, JSONObject().put("error", "Query parameter domain is required.").toString().toByteArray())
                } else {
                    send(ex, 200, inspect(domain, blocklist).toString().toByteArray(Charsets.UTF_8))
                }
            }
        }
        s.start()
        server = s
        return baseUrl(s)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun submitPayment(text: String, plans: JSONObject): Pair<Int, JSONObject> {
        val req = try { JSONObject(text) } catch (e: Exception) {
            return 400 to JSONObject().put("error", "Request body is not a JSON object.")
        }
        val missing = listOf("referenceNumber", "ewalletProvider", "planCode", "deviceId")
            .filter { req.optString(it).isBlank() }
        if (missing.isNotEmpty()) return 400 to JSONObject().put("error", "Missing required field(s): ${missing.joinToString()}.")
        val plan = req.getString("planCode")
        if (!plans.has(plan)) return 400 to JSONObject().put("error", "Unknown plan $plan.")
        val price = plans.getDouble(plan)
        val amount = req.optDouble("amount")
        if (amount.isNaN() || Math.abs(amount - price) > 0.005) {
            return 400 to JSONObject().put("error", "Amount ${req.opt("amount")} does not match plan $plan (%.2f).".format(price))
        }
        val ref = req.getString("referenceNumber").trim()
        if (payments.containsKey(ref)) return 409 to JSONObject().put("error", "Reference number $ref was already submitted.")
        payments[ref] = req.put("status", "PENDING_VERIFICATION").put("receivedAt", System.currentTimeMillis())
        return 202 to JSONObject()
            .put("status", "PENDING_VERIFICATION")
            .put("referenceNumber", ref)
            .put("planCode", plan)
            .put("message", "Payment reference received; it will be verified before any license is issued.")
    }

    /** Looks the domain, then each parent domain, up in the blocklist. */
    private fun inspect(domain: String, blocklist: Map<String, List<String>>): JSONObject {
        var d = domain
        while (true) {
            val hit = blocklist[d]
            if (hit != null) {
                return JSONObject().put("domain", domain).put("matchedDomain", d).put("isBlocked", true)
                    .put("threatType", hit.getOrElse(1) { "MALICIOUS" }.trim())
                    .put("reason", hit.getOrElse(2) { "Listed on the blocklist." }.trim())
            }
            if (!d.contains('.')) break
            d = d.substringAfter('.')
        }
        return JSONObject().put("domain", domain).put("isBlocked", false).put("threatType", "SAFE")
            .put("reason", "Domain is not on the blocklist.")
    }

    /** Answers 404 for a longer path and 405 for another method; true when the request may go on. */
    private fun check(ex: HttpExchange, method: String, path: String): Boolean {
        val code = when {
            ex.requestURI.path != path -> 404
            ex.requestMethod != method -> 405
            else -> return true
        }
        send(ex, code, JSONObject().put("error", if (code == 404) "Not found." else "Use $method.").toString().toByteArray())
        return false
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun baseUrl(s: HttpServer) = "http://127.0.0.1:${s.address.port}"

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    println(StandInServer.start(args.firstOrNull()?.toInt() ?: 8089))
}
