/*
 * Fetches a list of flagged package names from a backend and keeps it in SharedPreferences so
 * lookups work offline. refresh posts a list request on the IO dispatcher and turns the reply into
 * VirusEntry records. On success, saveCache stores both the list and the current time. getCached
 * and its set and map helpers read that list back, while needsUpdate uses the stored time to
 * decide when refresh is due. Before the first saved refresh, readers get empty results and the
 * last-update time is 0.
 */
package com.nordevik.tools.set

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 病毒云端库：从后端拉取已确认的毒草包名列表，并缓存到本地。
 */
object VirusCloud {

    const val API_URL = "https://virus-cloud.example/cloud/api.php"

    /**
     * refresh fills the same defaults for any key missing from a server item.
     */
    data class VirusEntry(
        val id: String = "",
        val packageName: String = "",
        val desc: String = "",
        val level: String = "medium",
        val createdAt: String = ""
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private const val PREF_NAME = "virus_cloud_cache"
    private const val KEY_LIST = "cached_list"
    private const val KEY_LAST_UPDATE = "last_update"

    /**
     * 从后端拉取毒草包名列表。返回实际列表大小，无数据时为 0，-1 表示失败。
     */
    suspend fun refresh(context: Context): Int = withContext(Dispatchers.IO) {
        try {
            val body = gson.toJson(mapOf("action" to "list"))
            val request = Request.Builder()
                // The system property "virus.cloud.url" points the app at another server, e.g. a local one.
                .url(System.getProperty("virus.cloud.url") ?: API_URL)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // use closes the response even when one of the early returns below leaves the block.
            client.newCall(request).execute().use { response ->
                val respBody = response.body?.string() ?: return@withContext -1
                val json = gson.fromJson(respBody, JsonObject::class.java)
                // A missing "code" becomes -1, so only an explicit 0 counts as success; otherwise
                // the cache is left unchanged.
                val code = json.get("code")?.asInt ?: -1
                if (code != 0) return@withContext -1

                // A success reply without a "data" array returns 0 and saves nothing, so the old
                // list and timestamp stay.
                val data = json.getAsJsonArray("data") ?: return@withContext 0
                val list = mutableListOf<VirusEntry>()
                for (i in 0 until data.size()) {
                    // A non-object item throws here; the catch turns that into -1 and nothing is
                    // saved.
                    val obj = data[i].asJsonObject
                    list.add(VirusEntry(
                        id = obj.get("id")?.asString ?: "",
                        packageName = obj.get("package")?.asString ?: "",
                        desc = obj.get("desc")?.asString ?: "",
                        level = obj.get("level")?.asString ?: "medium",
                        createdAt = obj.get("created_at")?.asString ?: ""
                    ))
                }
                // Saving happens only after every item has parsed, so a partial list is never
                // cached.
                saveCache(context, list)
                list.size
            }
        } catch (e: Exception) {
            -1
        }
    }

    /** 读取本地已缓存的云端毒草列表（离线可用） */
    fun getCached(context: Context): List<VirusEntry> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<VirusEntry>>() {}.type
            // Gson returns null for a stored "null" string, hence the fallback.
            gson.fromJson<List<VirusEntry>>(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /** 缓存列表的包名集合（用于快速 O(1) 查找） */
    fun getCachedPackageSet(context: Context): Set<String> {
        return getCached(context).map { it.packageName }.toSet()
    }

    /** 缓存列表的 Map，包名 → VirusEntry */
    fun getCachedMap(context: Context): Map<String, VirusEntry> {
        // If a package name repeats, the later entry replaces the earlier one.
        return getCached(context).associateBy { it.packageName }
    }

    /** 上次更新时间戳 */
    fun getLastUpdate(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_UPDATE, 0L)
    }

    /** 是否需要更新（距上次更新超过 hours 小时，默认 24） */
    fun needsUpdate(context: Context, hours: Int = 24): Boolean {
        // With hours = 24 the limit is 86,400,000 ms, and the age must be strictly greater. The
        // Long literal keeps the product from overflowing Int.
        return System.currentTimeMillis() - getLastUpdate(context) > hours * 3600000L
    }

    private fun saveCache(context: Context, list: List<VirusEntry>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Both keys go in one edit, so the list and its time change together. apply writes to disk
        // in the background.
        prefs.edit()
            .putString(KEY_LIST, gson.toJson(list))
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }
}
