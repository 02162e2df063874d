/*
 * Answers authenticated GET requests under a status path prefix: a request whose query token
 * matches the configured one either gets the status JSON, or, when a shutdown parameter has
 * values, gets OK and then has the application save documents and exit. The path suffix, variable
 * names, parameter names and content type are rebuilt at runtime by the companion object. The
 * companion object's init must fill its string table before any decode call reads it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.application
import com.intellij.util.text.nullize
import com.jetbrains.rdserver.HostHttpPaths
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.nio.CharBuffer
import java.security.MessageDigest

class UnattendedHostStatusHandler : HttpRequestHandler() {
  /**
   * isSupported matches with startsWith, so longer paths and URIs with query strings under this
   * prefix are also accepted.
   */
  private val STATUS_PREFIX = HostHttpPaths.prefix() + decode(-1037943330 - 50907, -1038074400 + 64838, 106127603876348L.toInt())

  private val TOKEN_VARIABLE_NAME = decode(-1037943330 - 50906, 1038074400 - 54762, 106127603876348L.toInt())
  /**
   * The environment variable wins over the system property; nullize(true) turns a blank value into
   * null, so a blank variable falls back to the property. The token is null when both are missing
   * or blank.
   */
  private val token = (System.getenv(TOKEN_VARIABLE_NAME).nullize(true)
                       ?: System.getProperty(TOKEN_VARIABLE_NAME).nullize(true))?.encodeToByteArray()

  override fun isSupported(request: FullHttpRequest): Boolean {
    return request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)
  }

  override fun isAccessible(request: HttpRequest): Boolean {
    // The handler is reachable only when a non-empty token is configured.
    return token?.isNotEmpty() ?: false
  }

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val parameters = urlDecoder.parameters()

    // Only the first value of the token parameter is used; a blank value counts as missing.
    val actualToken = parameters?.get(decode(-1577034240 + 35870, -1577034240 + 19891, 14158930173167L.toInt()))
      ?.firstOrNull()?.nullize(true)?.encodeToByteArray()
    // MessageDigest.isEqual does the byte comparison. A missing, blank or different token gets
    // 403, and returning true marks the request as handled.
    if (actualToken == null || token == null || !MessageDigest.isEqual(actualToken, token)) {
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN).send(context.channel(), request)
      return true
    }

    val shutdownRequest = parameters[decode(-1577034240 + 35859, 1577034240 - 14117, 14158930173167L.toInt())]
    // Any non-empty value list triggers shutdown. OK is sent first so the client gets a reply
    // before the exit.
    if (!shutdownRequest.isNullOrEmpty()) {
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK).send(context.channel(), request)

      // Queued before the exit. With ModalityState.any() it also runs while a modal dialog is
      // open, whereas the exit waits for a non-modal state.
      application.invokeLater({
        FileDocumentManager.getInstance().saveAllDocuments()
      }, ModalityState.any())

      application.invokeLater(UnattendedHostStatusHandlerProcess2(parameters), ModalityState.NON_MODAL)
      return true
    }

    val responseContent = UnattendedStatusUtil.getStatusJson()
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                                           ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(responseContent), Charsets.UTF_8))
    // The content type comes from the decoded string table like the other names.
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, decode(-1577034240 + 35857, -1577034240 + 34522, 14158930173167L.toInt()))
    response.send(context.channel(), request)
    return true
  }

  // Strings are kept encrypted: unpacked once on class load, then decoded and cached on first use.
  companion object {
    /**
     * XOR key used by unpack, cycled by character position modulo 7.
     */
    private val PAD = intArrayOf(55, 44, 60, 107, 58, 104, 36)

    /**
     * 256 entries, so the low byte of any first character indexes it; decode uses the entry as the
     * starting shift.
     */
    private val SHIFTS = intArrayOf(
      166, 73, 142, 199, 69, 220, 253, 22, 26, 110,
      147, 0, 157, 137, 127, 170, 240, 204, 126, 102,
      151, 224, 4, 68, 254, 35, 7, 251, 174, 122,
      128, 146, 86, 138, 163, 64, 125, 169, 226, 58,
      70, 154, 243, 98, 21, 43, 244, 42, 186, 79,
      225, 65, 133, 57, 91, 112, 192, 152, 150, 217,
      94, 3, 191, 242, 59, 153, 24, 18, 97, 37,
      201, 132, 48, 156, 33, 117, 139, 12, 51, 66,
      214, 5, 29, 222, 113, 183, 231, 92, 53, 32,
      31, 44, 72, 232, 187, 171, 75, 93, 17, 30,
      114, 90, 148, 165, 176, 210, 119, 250, 234, 41,
      215, 130, 136, 179, 99, 16, 219, 194, 178, 8,
      23, 182, 160, 190, 61, 195, 11, 141, 55, 131,
      118, 49, 100, 248, 34, 177, 211, 27, 143, 96,
      239, 228, 196, 103, 149, 116, 46, 167, 193, 108,
      19, 241, 198, 197, 74, 207, 129, 50, 121, 63,
      25, 247, 238, 95, 71, 9, 205, 15, 159, 185,
      236, 56, 10, 115, 223, 76, 77, 40, 124, 216,
      54, 252, 229, 162, 45, 208, 60, 168, 20, 161,
      101, 134, 164, 47, 173, 83, 180, 144, 84, 67,
      62, 85, 52, 38, 209, 135, 39, 218, 78, 184,
      203, 123, 106, 212, 14, 233, 227, 213, 245, 111,
      246, 28, 200, 107, 13, 230, 1, 82, 158, 181,
      235, 6, 87, 140, 81, 189, 249, 80, 206, 104,
      237, 172, 88, 155, 221, 120, 2, 188, 36, 89,
      255, 202, 105, 175, 109, 145)

    /**
     * Both arrays share slot numbers. strings holds unpacked but still encoded text; cache holds
     * the decoded results.
     */
    private val strings = arrayOfNulls<String>(14)
    private val cache = arrayOfNulls<String>(14)

    init {
      // The first call fills slots from 0 and returns the next free slot, so the second call
      // appends after it with its own seed.
      val count = unpack("       \u0001 \u0001 \u0001 \u0001 \u0005áÄí\u000bò\u0001 \u0001 \u0004rö®©\u0001 ", 7, 61, 0)
      unpack("5<xB\u009cöì¦(¢ø}êL\u0016k\u00989¨W!þ\u008beÏÜJ/÷£\u008f\u0007¼\u009bÊØS\u001f¹\u0017m\u000eðÅ§\u001f>I\u0094B÷S\"HÍ¤×ã\u0013»\u00ad\u0097H\u0001 ", 31, 83, count)
    }

    // Each chunk is prefixed by its length, except the first one whose length is given.
    private fun unpack(packed: String, firstLength: Int, seed: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The position i restarts at 0 for every chunk, so the PAD cycle restarts too.
          chars[i] = (chars[i].code xor (seed xor PAD[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // The length prefix is one character taken by its code, so a chunk can be up to 65535
        // characters long.
        length = packed[offset].code
        offset++
      }
    }

    private fun decode(index: Int, key: Int, seed: Int): String {
      // The slot must fall within 0..13, or the array access throws.
      val slot = (index xor seed xor 0x36f4) and 0xffff
      // Each slot is decoded at most once; later calls return the cached string.
      cache[slot]?.let { return it }
      val chars = strings[slot]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      // The even-position key starts at the low byte of key xor seed minus the shift, wrapped into
      // 0..255; for example, low byte 10 with shift 20 gives -10 + 256 = 246.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // This rotates the 8-bit key right by 3 and XORs in the decoded character, so each key
          // depends on the previous decoded character of the same parity.
          even = ((even ushr 3 or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = ((odd ushr 3 or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      cache[slot] = decoded
      return decoded
    }
  }
}
