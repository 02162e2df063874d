// Stand-in for the IDE platform (the host program, not rebuilt): sends a response and closes the connection.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil

fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  HttpUtil.setContentLength(this, (this as? FullHttpResponse)?.content()?.readableBytes()?.toLong() ?: 0)
  HttpUtil.setKeepAlive(this, false)
  channel.writeAndFlush(this).addListener(ChannelFutureListener.CLOSE)
}
