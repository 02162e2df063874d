// Stand-in for the IDE platform (the host program, not rebuilt): the launcher does the host's part. It starts the
// built-in HTTP server with the registered request handlers and hands command lines to the registered starters:
// first its own arguments, then each line read from standard input, as a running IDE gets them.
package com.intellij.idea

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.ServiceLoader
import kotlin.system.exitProcess

private val starters by lazy { ServiceLoader.load(ApplicationStarter::class.java).toList() }

fun main(args: Array<String>) {
  println("Built-in server: http://127.0.0.1:" + startBuiltInServer(Integer.getInteger("builtInServer.port", 0)))
  val result = runCommand(args.toList())
  if (result.exitCode != 0) {
    println(result.message)
    exitProcess(result.exitCode)
  }
  generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
    val lineResult = runCommand(line.trim().split(Regex("\\s+")))
    if (lineResult.exitCode != 0) println("${lineResult.message} (exit code ${lineResult.exitCode})")
  }
}

// The command name comes first; a starter that throws fails the command
internal fun runCommand(args: List<String>): CliResult {
  val starter = starters.find { it.getCommandName() == args.firstOrNull() }
                ?: return CliResult(1, "Unknown command: ${args.firstOrNull()}")
  return try {
    starter.processExternalCommandLineAsync(args, System.getProperty("user.dir")).get()
  }
  catch (e: Exception) {
    CliResult(1, e.message)
  }
}

// Serves 127.0.0.1 at the port (any free port for 0) and returns the port
internal fun startBuiltInServer(port: Int): Int {
  val handlers = ServiceLoader.load(HttpRequestHandler::class.java).toList()
  val channel = ServerBootstrap()
    .group(MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()))
    .channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(65536), object : SimpleChannelInboundHandler<FullHttpRequest>() {
          override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
            val handler = handlers.firstOrNull { it.isSupported(request) }
            val status = when {
              handler == null -> HttpResponseStatus.NOT_FOUND
              !handler.isAccessible(request) -> HttpResponseStatus.FORBIDDEN
              handler.process(QueryStringDecoder(request.uri()), request, context) -> return
              else -> HttpResponseStatus.NOT_FOUND
            }
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)
          }
        })
      }
    })
    .bind(InetAddress.getLoopbackAddress(), port).sync().channel()
  return (channel.localAddress() as InetSocketAddress).port
}
