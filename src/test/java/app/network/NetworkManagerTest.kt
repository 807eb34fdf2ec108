/*
 * Exercises NetworkManager's API calls against a local MockWebServer whose root address is passed
 * through the "shop.baseUrl" system property. Each test enqueues canned JSON envelopes, makes a
 * blocking call, and checks the parsed BaseResponse or page bean. It then reads the recorded
 * request with takeRequest to check the path and headers. The upload test collects progress values
 * and the final response from one stream, and the last test checks that a stream-backed request
 * body writes the same bytes twice.
 */
package app.network

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.network.upload.ProgressEmitter
import app.network.upload.ProgressRequestBody
import app.toast.AppInfo
import com.melbenix.shop.bean.RemoteFileBean
import com.melbenix.shop.network.BaseResponse
import com.melbenix.shop.utils.SpHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * NetworkManager's own calls against a MockWebServer standing in for the shop server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkManagerTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server,
     * port and answer queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // The root URL ends in a slash, and the calls below are expected to go to it; takeRequest
        // would block if they went elsewhere.
        System.setProperty("shop.baseUrl", server.url("/").toString())
        val app = RuntimeEnvironment.getApplication()
        // AppInfo is set up with the Robolectric application before any request is made.
        AppInfo.init(app, "1.0", 1, "com.melbenix.shop", false, "", "release")
    }

    @After
    fun tearDown() {
        // The property is cleared before the server stops, so nothing later keeps pointing at a
        // closed port.
        System.clearProperty("shop.baseUrl")
        server.shutdown()
    }

    /**
     * Every canned answer declares a JSON content type along with its body.
     */
    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun envelopeIsParsedIntoTheBeanAndTheTokenIsSent() {
        SpHelper.token = "token-1"
        // Code 0 is the success case here; the price stays a string, so "9.90" keeps its trailing
        // zero.
        server.enqueue(json("""{"code":0,"message":"ok","data":{"name":"奶粉","isRushGoods":true,"specs":[{"id":"s1","retailPrice":"9.90"}]}}"""))
        val response = NetworkManager.goodsApi().getDetail("7").blockingFirst()

        assertTrue(response.isSuccess)
        assertEquals("奶粉", response.data?.name)
        assertTrue(response.data!!.isRushGoods)
        assertEquals("9.90", response.data?.specs?.get(0)?.retailPrice)
        val request = server.takeRequest()
        // The id argument travels as a query parameter, so getDetail("7") yields the path ending
        // in ?id=7.
        assertEquals("/api/product/v1/detail?id=7", request.path)
        assertEquals("token-1", request.getHeader("authorization"))
    }

    @Test
    fun failureCodeIsNotSuccessAndCarriesTheMessage() {
        // A non-zero code, 5 here, must make isSuccess false, keep the code, and expose the
        // server's message as errorMessage while data is null.
        server.enqueue(json("""{"code":5,"message":"登录失效，请重新登录","data":null}"""))
        val response = NetworkManager.mineApi().mineHome().blockingFirst()

        assertFalse(response.isSuccess)
        assertEquals(5, response.code)
        assertEquals("登录失效，请重新登录", response.errorMessage)
    }

    @Test
    fun pageTellsWhetherANextPageExists() {
        // Both pages describe a three-item list with pageSize 2 and totalPage 2: at currentPage 1
        // hasNext must be true, and at currentPage 2 it must be false.
        server.enqueue(json("""{"code":0,"data":{"list":[{"id":"1"},{"id":"2"}],"currentPage":1,"pageSize":2,"total":3,"totalPage":2}}"""))
        server.enqueue(json("""{"code":0,"data":{"list":[{"id":"3"}],"currentPage":2,"pageSize":2,"total":3,"totalPage":2}}"""))

        val first = NetworkManager.favoriteApi().listFavorite(1, 2).blockingFirst().data!!
        val last = NetworkManager.favoriteApi().listFavorite(2, 2).blockingFirst().data!!

        assertEquals(listOf("1", "2"), first.list?.map { it.id })
        assertTrue(first.hasNext())
        assertFalse(last.hasNext())
        // MockWebServer answers and records in enqueue order, so the first recorded request is the
        // page-1 call and it maps to pageIndex and pageSize parameters.
        assertEquals("/api/favorite/v1/page?pageIndex=1&pageSize=2", server.takeRequest().path)
    }

    @Test
    fun uploadReportsProgressUpTo100ThenTheRemoteFile() {
        server.enqueue(json("""{"code":0,"data":{"id":"a1","fileUrl":"/upload/a1.jpg"}}"""))
        // 20 KiB of bytes counting up and wrapping, so the upload has enough content to report
        // several progress steps.
        val file = File.createTempFile("pic", ".jpg").apply { writeBytes(ByteArray(20 * 1024) { it.toByte() }) }

        // upload emits a mixed stream of Double percentages and BaseResponse values; toList waits
        // for completion, and the 20-second timeout stops a stalled upload from hanging the test.
        val values = NetworkManager.upload(file).toList().timeout(20, TimeUnit.SECONDS).blockingGet()

        val progress = values.filterIsInstance<Double>()
        assertEquals(100.0, progress.last(), 0.0)
        // Progress must never go back: the list equals its sorted copy.
        assertEquals(progress.sorted(), progress)
        @Suppress("UNCHECKED_CAST")
        val response = values.last { it is BaseResponse<*> } as BaseResponse<RemoteFileBean>
        assertEquals("a1", response.data?.id)
        val request = server.takeRequest()
        assertEquals("/api/accessory/v1/upload", request.path)
        // The recorded body is larger than the 20 KiB written, so the whole file reached the
        // server.
        assertTrue(request.bodySize > 20 * 1024)
    }

    @Test
    fun aBodyFromAStreamWritesTheSameBytesEachTime() { // as when the debug log reads it before it is sent
        val bytes = ByteArray(5000) { it.toByte() }
        // The body is built from a one-shot ByteArrayInputStream, yet writing it into two fresh
        // Buffers must give the same 5000 bytes both times.
        val body = ProgressRequestBody(ByteArrayInputStream(bytes), "image/jpeg", ProgressEmitter())
        repeat(2) { assertArrayEquals(bytes, Buffer().also { body.writeTo(it) }.readByteArray()) }
    }
}
