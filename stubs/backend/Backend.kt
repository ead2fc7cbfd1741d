// Stand-in for the app's backend server (the endpoints of UserApi and ContentApi plus the APK download
// paths), for tests and the start command only. In memory, on 127.0.0.1 at a free port, seeded from
// /seed.json on the classpath (stubs/backend/seed.json).
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** An error answer: HTTP [status] with body {"success":false,"error":msg,"message":msg}. */
class Fail(val status: Int, msg: String, val extra: Map<String, Any?> = emptyMap()) : Exception(msg)

class StubBackend private constructor(seedText: String) {
    companion object {
        /** Starts a backend seeded from the classpath resource [seed] (default "/seed.json"). */
        @JvmStatic @JvmOverloads
        fun start(seed: String = "/seed.json"): StubBackend {
            val text = StubBackend::class.java.getResourceAsStream(seed)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("seed resource $seed not found on the classpath")
            return StubBackend(text).also { it.startServer() }
        }
        const val ACCESS_DENIED = "Access denied"
    }

    class User(val id: Int, var phone: String?, var imei: String, var level: Int) {
        var token = ""; var paid = false; var paidUntil: String? = null; var promo = ""; var agent = ""
        var fullName = ""; var sex = ""; var cityId = 0; var email: String? = null; var phoneVerified = false
        /**
         * These keys are a letter prefix plus 24 random hex digits, made up for each user. vpn_ca
         * and vpn_cert are not certificates, so anything that parses them as X.509 or PEM would
         * fail on them, unlike keys and certificates issued for a real VPN.
         */
        val klm = key("KLM"); val elm = key("ELM"); val ca = key("CA"); val vpnKey = key("VPNKEY"); val crt = key("CRT")
        private fun key(p: String) = "$p-" + List(24) { "0123456789ABCDEF"[Random.nextInt(16)] }.joinToString("")
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()   // keeps "can't login" readable in raw error bodies
    private val seed: JsonObject = JsonParser.parseString(seedText).asJsonObject
    private val lock = Any()
    private lateinit var server: HttpServer
    lateinit var baseUrl: String; private set

    private val categories = seed["categories"].asJsonArray.map { it.asJsonObject }
    /** Every app with its category id, in seed order; owner and package default from the category. */
    private val apps = categories.flatMap { c -> c["apps"].asJsonArray.map { e -> c.int("id") to e.asJsonObject.also { a ->
        if (!a.has("owner")) a.addProperty("owner", c.str("owner"))
        if (!a.has("package")) a.addProperty("package", c.str("package_prefix") + "." + a.str("title").lowercase().filter { it.isLetterOrDigit() })
    } } }
    private val levels = seed["levels"].asJsonArray.map { it.asJsonObject }
    private val cities = seed["cities"].asJsonArray.map { it.asJsonObject }

    // State
    private val users = ArrayList<User>()
    private val codes = HashMap<String, String>()          // phone -> last verification code sent
    private val promoImei = HashMap<String, String>()      // phone -> imei that asked for a promo check
    private val feedbackList = ArrayList<Map<String, Any?>>()
    private val askList = ArrayList<Map<String, Any?>>()
    private val emailList = ArrayList<String>()
    private val deviceList = ArrayList<Map<String, Any?>>()
    private val lockList = ArrayList<Map<String, Any?>>()
    private val detailsList = ArrayList<Map<String, Any?>>()

    // ---- control calls for tests ----
    /** The last verification code sent to [phone] (the "SMS"), or null. */
    fun codeFor(phone: String): String? = sync { codes[normPhone(phone)] }
    fun tokenFor(phone: String): String? = sync { users.find { it.phone == normPhone(phone) }?.token?.ifEmpty { null } }
    /** Marks the user (by phone or api token) paid for 30 days; false when no such user. */
    fun markPaid(phoneOrToken: String): Boolean = sync {
        val u = find(phoneOrToken) ?: return@sync false
        u.paid = true; u.paidUntil = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 30L * 86400000)); true
    }
    fun isPaid(phoneOrToken: String): Boolean = sync { find(phoneOrToken)?.paid ?: false }
    val feedback: List<Map<String, Any?>> get() = sync { feedbackList.toList() }
    val asks: List<Map<String, Any?>> get() = sync { askList.toList() }
    val registrations: List<String> get() = sync { emailList.toList() }
    /** updateUser reports, each with "kind" = "update". */
    val deviceReports: List<Map<String, Any?>> get() = sync { deviceList.toList() }
    /** locked-request reports, "kind" = "locked". */
    val lockReports: List<Map<String, Any?>> get() = sync { lockList.toList() }
    val userDetails: List<Map<String, Any?>> get() = sync { detailsList.toList() }
    private fun bad(m: String): Nothing = throw Fail(400, m)
    private fun <T> sync(f: () -> T): T = synchronized(lock) { f() }
    private fun find(phoneOrToken: String) =
        users.find { it.token.isNotEmpty() && it.token == phoneOrToken } ?: users.find { it.phone == normPhone(phoneOrToken) }

    private fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        server.createContext("/") { ex -> serve(ex) }
        server.start()
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun serve(ex: HttpExchange) {
        val reply = try {
            sync { route(Req(ex)) }
        } catch (f: Fail) {
            json(mapOf("success" to false, "error" to f.message, "message" to f.message) + f.extra, f.status)
        } catch (e: Exception) {
            json(mapOf("success" to false, "error" to "Server error: $e", "message" to "Server error"), 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { val kv = it.split('=', limit = 2); dec(kv[0]) to dec(kv.getOrElse(1) { "" }) }
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user: User? get() = token?.let { t -> users.find { it.token.isNotEmpty() && it.token == t } }
        fun need(): User = user ?: throw Fail(401, ACCESS_DENIED)
        fun body(): JsonObject = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { bad("A JSON object body is required") }
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    private fun route(r: Req): Reply {
        val p = r.path; val get = r.method == "GET"; val post = r.method == "POST"
        fun tail(prefix: String) = if (p.startsWith(prefix) && p.length > prefix.length) p.substring(prefix.length) else null
        return when {
            get && p == "/api/v2/user/categories" -> json(homeCategories())
            get && p == "/api/v2/user/apps" -> json(appPage(r.query))
            get && tail("/api/v2/user/apps/") != null -> json(ok("data" to appJson(appById(tail("/api/v2/user/apps/")!!), true)))
            get && p == "/api/v2/user/search" -> json(search(r.query["q"]))
            get && p == "/api/user/commerce" -> json(ok("data" to ads()))
            get && p == "/api/user/packages" -> json(ok("data" to packages()))
            get && p == "/api/user/data/blacklist" -> json(ok("data" to seed["blacklist"]))
            get && p == "/api/user/contact-information" -> json(ok("data" to seed["contacts"]))
            get && p == "/api/user/welcome-information" -> json(ok("data" to seed["welcome"]))
            get && p == "/api/user/levels" -> json(ok("error" to "", "data" to levels.map {
                mapOf("id" to it.int("id"), "description" to it.str("description"), "is_payment" to it.bool("is_payment")) }))
            get && p == "/api/user/cities" -> {
                val s = (r.query["search"] ?: "").trim()
                json(ok("data" to cities.filter { it.str("name").contains(s, ignoreCase = true) }))
            }
            get && p == "/api/user/terms_of_usage" -> html(seed.str("terms_title"), seed.str("terms_body"))
            post && p == "/api/user/phone/send-verification" -> json(sendCode(r.body(), debug = false, promo = false))
            post && p == "/api/user/debug/phone/send-verification" -> json(sendCode(r.body(), debug = true, promo = false))
            post && p == "/api/user/login/promo-code/send-verification" -> json(sendCode(r.body(), debug = false, promo = true))
            post && p == "/api/user/login/promo-code/send-verification/debug" -> json(sendCode(r.body(), debug = true, promo = true))
            post && p == "/api/user/login/promo-code/check-verification" -> json(promoCheck(r))
            post && p == "/api/user/login/promo-code" -> json(promoLogin(r.body()))
            post && p == "/api/user/login" -> json(login(r.body()))
            post && p == "/api/user/promo_code" -> {
                val code = r.body().str("promo_code").ifEmpty { bad("promo_code is required") }
                if (!validPromo(code)) bad("Invalid promo code")
                json(ok("message" to "Promo code accepted"))
            }
            post && p == "/api/user/details" -> json(details(r))
            post && p == "/api/user/update" -> {
                val b = r.body()
                if (b["level"]?.isJsonPrimitive != true) bad("level is required")
                r.user?.let { u -> if (levels.any { it.int("id") == b.int("level") }) u.level = b.int("level") }
                deviceList.add(mapOf("kind" to "update", "user_id" to r.user?.id) + gson.fromJson(b, Map::class.java).mapKeys { "${it.key}" })
                json(ok("message" to "Device updated"))
            }
            post && p == "/api/user/locked-request" -> {
                val b = r.body()
                if (b["device_token"] == null || b["device_token"].isJsonNull) bad("device_token is required")
                lockList.add(mapOf("kind" to "locked", "device_token" to b.str("device_token"), "user_id" to r.user?.id))
                json(ok("message" to "Report received"))
            }
            post && p == "/api/user/feedback" -> {
                val u = r.need()
                val msg = r.body().str("message").trim().ifEmpty { bad("message is required") }
                feedbackList.add(mapOf("user_id" to u.id, "message" to msg))
                json(ok("message" to "Thank you for your feedback"))
            }
            post && p == "/api/user/apps/request" -> json(appsRequest(r))
            get && tail("/api/user/apps/download/") != null -> {
                r.need()
                val app = appById(tail("/api/user/apps/download/")!!)
                val url = baseUrl + "files/apk/${app.int("id")}.apk"
                json(ok("message" to "", "url" to url, "data" to mapOf("url" to url, "package" to app.str("package"))))
            }
            get && tail("/files/apk/") != null -> apk(appById(tail("/files/apk/")!!.removeSuffix(".apk")).str("package"))
            get && p == "/api/user/protected/app" -> { r.need(); apk("com.veltaza.kosherapp") }
            get && p == "/api/user/payment/iframe" -> {
                val u = r.need()
                val lvl = levels.find { it.int("id") == u.level && it.bool("is_payment") } ?: levels.first { it.bool("is_payment") }
                json(ok("url" to baseUrl + "payment/page/${u.id}", "header" to seed.str("payment_header"), "price" to lvl.str("price")))
            }
            // This page only reports the user's status and takes no payment, unlike a real payment
            // page loaded from the iframe URL. A user becomes paid here only through markPaid,
            // which sets paidUntil to 30 days from the call.
            get && tail("/payment/page/") != null -> {
                val u = users.find { it.id.toString() == tail("/payment/page/") } ?: throw Fail(404, "No such payment")
                html(seed.str("payment_header"), "User ${u.id} (${u.phone ?: "promo"}): " + if (u.paid) "paid until ${u.paidUntil}" else "payment pending")
            }
            get && p == "/api/user/payment/status" -> r.need().let { json(ok("status" to it.paid, "paid_until" to (it.paidUntil ?: ""))) }
            get && p.startsWith("/img/") && p.endsWith(".png") -> Reply(200, png(p), "image/png")
            else -> throw Fail(404, "No such endpoint: ${r.method} $p")
        }
    }

    // ---- content ----
    private fun homeCategories(): Map<String, Any?> {
        val top = seed.int("top_per_category")
        val promoted = seed["promoted"].asJsonObject
        return ok("data" to mapOf(
            "categories" to categories.map { c ->
                mapOf("id" to c.int("id"), "title" to c.str("title"), "image" to url("img/c${c.int("id")}.png"),
                    "top" to apps.filter { it.first == c.int("id") }.take(top).map { appJson(it.second) })
            },
            "promoted_apps" to mapOf("background" to url(promoted.str("background")),
                "data" to promoted["app_ids"].asJsonArray.map { appJson(appById(it.asString)) })))
    }

    private fun appPage(q: Map<String, String>): Map<String, Any?> {
        fun num(k: String, d: Int) = q[k]?.let { it.toIntOrNull() ?: bad("$k must be a number") } ?: d
        val offset = num("offset", 0); val limit = num("limit", 20)
        if (offset < 0 || limit < 1) bad("offset must be >= 0 and limit >= 1")
        val cat = q["category"]?.let { c -> num("category", 0).also { id -> if (categories.none { it.int("id") == id }) throw Fail(404, "Category not found") } }
        val list = apps.filter { cat == null || it.first == cat }
        return ok("data" to mapOf("apps" to list.drop(offset).take(limit).map { appJson(it.second) },
            "pagination" to mapOf("limit" to limit, "offset" to offset, "total" to list.size)))
    }

    private fun search(q: String?): Map<String, Any?> {
        val s = q?.trim().orEmpty().ifEmpty { bad("Search text is required") }
        val cats = categories.filter { it.str("title").contains(s, true) }.map {
            mapOf("id" to it.int("id"), "title" to it.str("title"), "type" to "category",
                "image" to url("img/c${it.int("id")}.png"), "background" to url("img/c${it.int("id")}.png")) }
        val found = apps.filter { it.second.str("title").contains(s, true) }.map { (_, a) ->
            mapOf("id" to a.int("id"), "title" to a.str("title"), "type" to "app",
                "image" to url("img/${a.int("id")}.png"), "background" to url("img/bg${a.int("id")}.png")) }
        return ok("error" to "", "data" to cats + found)
    }

    private fun appById(id: String): JsonObject =
        apps.find { it.second.int("id").toString() == id }?.second ?: throw Fail(404, "App not found")

    private fun appJson(a: JsonObject, detail: Boolean = false): Map<String, Any?> {
        val id = a.int("id")
        val m = LinkedHashMap<String, Any?>(a.entrySet().filter { it.key != "blocked" }.associate { it.key to it.value })
        m += mapOf("image" to url("img/$id.png"), "screens" to (1..3).map { url("img/$id-$it.png") }, "background" to url("img/bg$id.png"),
            "is_content_blocked" to (a["blocked"]?.asBoolean ?: false), "category_id" to apps.first { it.second === a }.first)
        if (detail) {
            val cat = m["category_id"]
            m["suggestions"] = apps.filter { it.first == cat && it.second !== a }.take(seed.int("suggestions_limit")).map { appJson(it.second) }
        }
        return m
    }

    private fun ads(): List<Map<String, Any?>> {
        val names = seed["ads"].asJsonArray.map { it.asJsonObject.str("location") }.distinct()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        return seed["ads"].asJsonArray.map { it.asJsonObject }.filter { it["displayed"]?.asBoolean ?: true }.map { ad ->
            val loc = ad.str("location")
            ad.entrySet().filter { it.key != "location" && it.key != "displayed" }.associate { it.key to it.value } + mapOf(
                "location_id" to loc, "file_name" to url("img/ad${ad.int("id")}.png"), "is_displayed" to 1, "created_at" to stamp, "updated_at" to stamp,
                "location" to mapOf("id" to names.indexOf(loc) + 1, "name" to loc, "created_at" to stamp, "updated_at" to stamp))
        }
    }

    private fun packages(): List<Map<String, Any?>> =
        apps.map { (_, a) -> mapOf("id" to a.int("id"), "name" to a.str("package"), "is_content_blocked" to (a["blocked"]?.asBoolean ?: false)) } +
            seed["packages"].asJsonArray.mapIndexed { i, e -> val o = e.asJsonObject
                mapOf("id" to 900 + i, "name" to o.str("name"), "is_content_blocked" to o.bool("blocked")) }

    // ---- users ----
    private fun normPhone(p: String) = p.replace("-", "").replace(" ", "")
    private fun validPromo(c: String) = seed["promo_codes"].asJsonArray.any { it.asString.equals(c.trim(), true) }
    private fun validAgent(c: String) = seed["agent_codes"].asJsonArray.any { it.asString.equals(c.trim(), true) }
    private fun phoneOf(b: JsonObject): String {
        val ph = normPhone(b.str("phone")).ifEmpty { bad("phone is required") }
        if (!ph.removePrefix("+").all { it.isDigit() } || ph.length !in 9..13) bad("Invalid phone number")
        if (seed["blocked_phones"].asJsonArray.any { it.asString == ph }) throw Fail(403, "This phone can't login", mapOf("is_blocked" to true))
        return ph
    }
    private fun levelOf(b: JsonObject, old: Int): Int {
        val l = b.int("level").takeIf { it != 0 } ?: b.int("device_level")
        if (l == 0) return if (old != 0) old else levels.first().int("id")
        if (levels.none { it.int("id") == l }) bad("Invalid level")
        return l
    }

    private fun sendCode(b: JsonObject, debug: Boolean, promo: Boolean): Map<String, Any?> {
        // A promo-only sign-up asks here with no phone after its promo code was accepted: nothing to send.
        if (!promo && b.str("phone").isBlank()) return ok("is_blocked" to false, "code" to null)
        val phone = phoneOf(b)
        if (promo) {
            val imei = b.str("imei").ifEmpty { bad("imei is required") }
            if (users.any { it.phone == phone && it.imei != imei }) throw Fail(409, "Phone already exists")
            promoImei[phone] = imei
        } else if (b.str("agent_code").isNotBlank() && !validAgent(b.str("agent_code"))) bad("Invalid Agent code")
        // No SMS leaves this stub, although the app treats the code as one texted to the phone.
        // The code is only kept in codes for codeFor to read, and on the two debug paths it is
        // also put in the reply as a number.
        val code = Random.nextInt(10000, 100000).toString()
        codes[phone] = code
        return ok("is_blocked" to false, "code" to if (debug) code.toInt() else null)
    }

    private fun checkCode(phone: String, code: String) {
        if (code.isEmpty()) bad("code is required")
        if (codes[phone] == null || codes[phone] != code) bad("Invalid verification code")
        codes.remove(phone)
    }

    private fun login(b: JsonObject): Map<String, Any?> {
        val phone = phoneOf(b)
        val agent = b.str("agent_code"); val promo = b.str("promo_code")
        if (agent.isNotBlank() && !validAgent(agent)) bad("Invalid Agent code")
        if (promo.isNotBlank() && !validPromo(promo)) bad("Invalid promo code")
        val old = users.find { it.phone == phone }
        val level = levelOf(b, old?.level ?: 0)
        checkCode(phone, b.str("code"))
        val u = old ?: User(users.size + 1, phone, b.str("imei"), level).also { users.add(it) }
        u.level = level; u.phoneVerified = true
        if (b.str("imei").isNotEmpty()) u.imei = b.str("imei")
        if (agent.isNotBlank()) u.agent = agent
        if (promo.isNotBlank()) u.promo = promo
        return loginData(u, registered = old != null)
    }

    private fun promoLogin(b: JsonObject): Map<String, Any?> {
        val promo = b.str("promo_code").ifEmpty { bad("promo_code is required") }
        val imei = b.str("imei").ifEmpty { bad("imei is required") }
        if (!validPromo(promo)) bad("Invalid promo code")
        val old = users.find { it.imei == imei && it.promo.isNotEmpty() }
        val u = old ?: User(users.size + 1, null, imei, 0).also { users.add(it) }
        u.level = levelOf(b, u.level); u.promo = promo
        return loginData(u, registered = old != null)
    }

    private fun promoCheck(r: Req): Map<String, Any?> {
        val b = r.body()
        val phone = phoneOf(b)
        checkCode(phone, b.str("code"))
        val u = r.user ?: users.find { it.imei == promoImei[phone] && it.promo.isNotEmpty() } ?: throw Fail(401, ACCESS_DENIED)
        u.phone = phone; u.phoneVerified = true
        return ok("message" to "Phone verified")
    }

    private fun loginData(u: User, registered: Boolean): Map<String, Any?> {
        u.token = List(40) { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
        return ok("error" to "", "is_blocked" to false, "data" to mapOf("user_id" to u.id, "api_token" to u.token,
            "is_registered" to registered, "is_blocked" to false, "is_paid" to u.paid, "level" to u.level,
            "klm" to u.klm, "elm" to u.elm, "vpn_ca" to u.ca, "vpn_key" to u.vpnKey, "vpn_cert" to u.crt))
    }

    private fun details(r: Req): Map<String, Any?> {
        val u = r.need(); val b = r.body()
        val name = b.str("full_name").trim().ifEmpty { bad("full_name is required") }
        val sex = b.str("sex").trim().ifEmpty { bad("sex is required") }
        if (cities.none { it.int("id") == b.int("city_id") }) bad("Unknown city_id")
        u.fullName = name; u.sex = sex; u.cityId = b.int("city_id"); u.email = b.str("email").ifEmpty { null }
        detailsList.add(mapOf("user_id" to u.id, "full_name" to name, "sex" to sex, "city_id" to u.cityId, "email" to u.email))
        return ok("error" to "")
    }

    /** One path, two bodies: a bare JSON string (e-mail registration) or AskData. */
    private fun appsRequest(r: Req): Map<String, Any?> {
        val el: JsonElement = try { JsonParser.parseString(r.text) } catch (e: Exception) { bad("A JSON body is required") }
        if (el.isJsonPrimitive) {   // register(email): the caller reads body().success, so answer 200
            val email = el.asString.trim()
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) return mapOf("success" to false, "error" to "Invalid email")
            if (emailList.any { it.equals(email, true) }) return mapOf("success" to false, "error" to "Email already registered")
            emailList.add(email)
            return ok("message" to "Registered")
        }
        val u = r.need()
        val b = r.body()
        val title = b.str("title").trim().ifEmpty { bad("title is required") }
        val desc = b.str("description").trim().ifEmpty { bad("description is required") }
        if (categories.none { it.int("id") == b.int("category_id") }) bad("Unknown category_id")
        askList.add(mapOf("user_id" to u.id, "title" to title, "description" to desc, "category_id" to b.int("category_id")))
        return ok("message" to "Request received")
    }

    // ---- output helpers ----
    private fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("success" to true).apply { putAll(fields) }
    private fun json(body: Any, status: Int = 200) = Reply(status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")
    private fun html(title: String, text: String) = Reply(200,
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>"
            .toByteArray(), "text/html; charset=utf-8")
    private fun url(path: String) = if (path.startsWith("http")) path else baseUrl + path

    private fun apk(pkg: String): Reply {
        val out = ByteArrayOutputStream()
        // The package is a ZIP holding only a plain-text AndroidManifest.xml. A real APK carries a
        // compiled binary manifest, code and a signature, so Android's package installer would
        // refuse this file. Only its bytes-as-download and its content type match a real APK.
        ZipOutputStream(out).use { z -> z.putNextEntry(ZipEntry("AndroidManifest.xml")); z.write("<manifest package=\"$pkg\"/>".toByteArray()); z.closeEntry() }
        return Reply(200, out.toByteArray(), "application/vnd.android.package-archive")
    }

    /** A 16x16 PNG whose colour is derived from the requested name. */
    private fun png(name: String): ByteArray {
        val img = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = name.hashCode() and 0xFFFFFF
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }
}

private fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
private fun JsonObject.int(k: String): Int = get(k)?.takeIf { it.isJsonPrimitive }?.let { try { it.asInt } catch (e: Exception) { 0 } } ?: 0
private fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
