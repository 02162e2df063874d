/*
 * Handles a command-line request that opens one project and publishes links for joining it.
 * processExternalCommandLineAsync parses the arguments against cliOptions and stops if any
 * non-default project is already open. It then opens the project and builds SSH connection details
 * from options or fallbacks supplied by getSshLinkHost and getSshLinkUser, recording each fallback
 * as a warning. The resulting links are logged, saved and printed, and a JSON status file named
 * after the process id is written. Every user-visible text comes from decryptString, which decodes
 * entries of a table built once in the companion object and caches them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.FileAlreadyExistsException

class UnattendedHostNoLobbyStarter: UnattendedHostStarterBase() {
  override fun getCommandName(): String = decryptString(694671000 - 25043, 694671000 - 32021, 94325377136016L.toInt())

  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    // One key serves every table lookup in this method. Long.toInt keeps only the low 32 bits of
    // the literal.
    val key = 22845901240356L.toInt()

    val parser = DefaultParser()

    val commandLine: CommandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      // A parse failure returns early with the help text, before any project state is touched.
      return printHelpAndExitWithError(decryptString(-970180140 - -16286, -970180140 - 6731, key), cliOptions)
    }

    if (commandLine.hasOption(decryptString(-970180140 - -16289, -970180140 - 4683, key))) {
      return printHelpAndExitWithError(decryptString(-970180140 - -16288, -970180140 - -16601, key), cliOptions)
    }
    logger.info(decryptString(-970180140 - -16291, -970180140 - -16142, key))

    val projectManager = ProjectManager.getInstance()
    // The default project is excluded, so only real projects count as already open.
    val openProjects = projectManager.getOpenProjects().filter { !it.isDefault }
    if (openProjects.isNotEmpty()) {
      val msg = decryptString(-970180140 - -16295, 970180140 - 8752, key)
      logger.warn(msg)
      // Exit code 2 marks the refusal and is distinct from code 1, which is used when opening the
      // project fails.
      return CompletableFuture.completedFuture(CliResult(2, msg))
    }

    val unattendedHostManager = UnattendedHostManager.getInstance()
    // Direct mode is set before openProjectAndGetDirectAddress is called further down.
    unattendedHostManager.setDirectMode()
    // A value that is not numeric makes parseInt throw NumberFormatException, which is not caught
    // here. Without the option, port stays null and is passed on as null.
    val port = commandLine.getOptionValue('p')?.let { Integer.parseInt(it) }
    val address = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects the fallback messages from host, user and port so prettyPrintLinks can show them
    // together with the links.
    val warnings = ArrayList<String>()

    val sshLinkHost = getSshLinkHost(commandLine)
    sshLinkHost.error?.let(warnings::add)

    val sshLinkUser = getSshLinkUser(commandLine)
    sshLinkUser.error?.let(warnings::add)

    val sshLinkPortValue = commandLine.getOptionValue(decryptString(-970180140 - -16296, 970180140 + 7813, key))?.let { Integer.parseInt(it) }
    // When the SSH port option is absent, the port falls back to 22 and a warning is both logged
    // and collected.
    val sshLinkPort = if (sshLinkPortValue == null) {
      val msg = decryptString(-970180140 - -16299, 970180140 - 3610, key)
      logger.warn(msg)
      warnings += msg
      22
    } else {
      commandLine.getOptionValue(decryptString(-970180140 - -16298, 970180140 - 3776, key))?.let { Integer.parseInt(it) }!!
    }

    // The positional arguments must number exactly two, with the project path second. One argument
    // fails the first check and three fail the second, each with an IllegalStateException that is
    // not caught here.
    val projectPath = commandLine.args.let {
      check(it.size >= 2) { decryptString(-970180140 - -16269, 970180140 + 2328, key) }
      check(it.size <= 2) { decryptString(-970180140 - -16268, 970180140 + 13399, key) }
      it[1]
    }

    // Any throwable from opening the project is logged and becomes exit code 1 carrying its
    // message, so no links are produced.
    val directConnectionDetails = try {
      UnattendedHostManager.openProjectAndGetDirectAddress(projectPath, address, port)
    }
    catch (e: Throwable) {
      logger.error(e)
      return CompletableFuture.completedFuture(CliResult(1, e.message))
    }

    // The process id is printed to stdout and also names the status files written below.
    val pid = ProcessHandle.current().pid()
    val msgProcessHasStarted = decryptString(-970180140 - -16273, -970180140 - -14050, key) + pid
    println(msgProcessHasStarted)
    logger.info(decryptString(-970180140 - -16272, 970180140 + 2526, key) + pid)
    logger.info(decryptString(-970180140 - -16275, -970180140 - 9797, key) + directConnectionDetails.address.second)
    // Only a fixed masked text follows this label, so no value is written to the log.
    logger.info(decryptString(-970180140 - -16274, -970180140 - -11531, key) + "***")
    // The !! throws if no direct link is available for the project.
    val remoteDevUrl = remoteDevDirectLink(directConnectionDetails.project)!!
    logger.info(decryptString(-970180140 - -16277, 970180140 + 11626, key) + remoteDevUrl)
    val jbClientPath = PathManager.getHomePath()
    logger.info(decryptString(-970180140 - -16279, 970180140 + 12919, key) + jbClientPath)
    logger.info(decryptString(-970180140 - -16278, -970180140 - 14635, key) + projectPath)
    // Bundles the IDE home path, project path and the resolved SSH host, port and user. toParams
    // on this object feeds both URL builders, so the HTTP and gateway links carry the same
    // parameters.
    val projectConfig = SshLinkConnectionDetails(jbClientPath, projectPath, sshLinkHost.value, sshLinkPort, sshLinkUser.value)
    val httpProjectJoinLink = RemoteDevProtocolUtil.createHttpUrl(projectConfig.toParams())
    logger.info(decryptString(-970180140 - -16281, 970180140 - 8194, key) + httpProjectJoinLink)
    val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(projectConfig.toParams())
    logger.info(decryptString(-970180140 - -16280, -970180140 - 6181, key) + gatewayLink)
    val unattendedHostLinkService = UnattendedHostLinkService.getInstance(directConnectionDetails.project)
    // The links are stored with the project's service before they are printed.
    unattendedHostLinkService.saveLinks(httpProjectJoinLink, gatewayLink)
    prettyPrintLinks(remoteDevUrl, httpProjectJoinLink, gatewayLink, warnings)

    // Write the status file right away, keyed by the process id
    try {
      val status = UnattendedStatusUtil.getStatus(arrayOf(directConnectionDetails.project))
      // Only the first project in the status gets the current time as its last-opened date.
      status.projects?.firstOrNull()?.let {
        it.dateLastOpened = System.currentTimeMillis()
      }
      // A null project list throws at the !!, and an empty one throws IllegalArgumentException.
      // Both end in the outer catch.
      if (status.projects!!.isNotEmpty()) {
        // The directory comes from a system property. If that property is unset, Paths.get fails
        // and the outer catch handles it.
        val tmpDir = Paths.get(System.getProperty(decryptString(-970180140 - -16282, -970180140 - -5639, key)))
        val statusPath = tmpDir.resolve(decryptString(-970180140 - -16253, 970180140 + 923, key)).resolve(pid.toString())
        val statusTmpPath = tmpDir.resolve(decryptString(-970180140 - -16252, -970180140 - 14252, key)).resolve(pid.toString())
        // Both paths receive the same JSON. createFile is attempted first so a missing file exists
        // before write.
        listOf(statusPath, statusTmpPath).forEach {
          try {
            it.createFile()
          } catch (exist: java.nio.file.FileAlreadyExistsException) {
            // an existing status file is overwritten below
          } catch (exist: FileAlreadyExistsException) {
            // an existing status file is overwritten below
          }
          it.write(status.toJson())
        }

        // Ties cleanup of statusPath to the project's lifetime, so that file is deleted when the
        // lifetime terminates.
        directConnectionDetails.project.lifetime.onTerminationIfAlive {
          statusPath.toFile().delete()
        }
      } else throw IllegalArgumentException(decryptString(-970180140 - -16283, 970180140 - 10287, key))
    } catch (e: Throwable) {
      // Any failure while writing status is only logged as a warning, and the command still
      // returns CliResult.OK.
      logger.warn(decryptString(-970180140 - -16257, -970180140 - -208, key), e)
    }
    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * An explicit option value is returned with no warning. Otherwise getSshHostAddress is tried,
   * and if it throws, the table default is used. In that case warning stays null because it is
   * assigned only after the lookup succeeds.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 102773165633124L.toInt()
    var sshLinkHost = commandLine.getOptionValue(decryptString(1106755080 + 28943, -1106755080 - 36141, key))
    var warning: String? = null
    if (sshLinkHost == null) {
      try {
        sshLinkHost = getSshHostAddress()
        warning =
          decryptString(1106755080 + 28942, -1106755080 - 38542, key) + sshLinkHost + decryptString(1106755080 + 28945, 1106755080 + 22827, key)
        logger.warn(warning)
      }
      catch (e: IllegalStateException) {
        // IllegalStateException is logged as a warning with its message, while any other throwable
        // is logged as an error.
        logger.warn(decryptString(1106755080 + 28944, 1106755080 + 22871, key) + e.message)
      }
      catch (e: Throwable) {
        logger.error(decryptString(1106755080 + 28947, -1106755080 - 29433, key), e)
      }
    }
    else return OptionWithError(sshLinkHost)
    if (sshLinkHost == null) {
      sshLinkHost = decryptString(1106755080 + 28946, -1106755080 - 19225, key)
    }
    return OptionWithError(sshLinkHost, warning)
  }

  /**
   * Follows the same resolution as getSshLinkHost, with getUserName as the fallback source and its
   * own table default.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 42271883989122L.toInt()
    var sshLinkUser = commandLine.getOptionValue(decryptString(-815910750 - -24921, -815910750 - -23934, key))
    var warning: String? = null
    if (sshLinkUser == null) {
      try {
        sshLinkUser = getUserName()
        warning =
          decryptString(-815910750 - -24920, -815910750 + 34990, key) + sshLinkUser + decryptString(-815910750 - -24919, -815910750 + 50475, key)
        logger.warn(warning)
      }
      catch (e: IllegalStateException) {
        logger.warn(decryptString(-815910750 - -24918, 815910750 - 36992, key) + e.message)
      }
      catch (e: Throwable) {
        logger.error(decryptString(-815910750 - -24901, 815910750 - 48878, key), e)
      }
    }
    else return OptionWithError(sshLinkUser)
    if (sshLinkUser == null) {
      sshLinkUser = decryptString(-815910750 - -24900, 815910750 - 24114, key)
    }
    return OptionWithError(sshLinkUser, warning)
  }

  /**
   * Companion properties initialise in declaration order. TABLE_MASK, SUBSTITUTION,
   * encryptedStrings and decryptedStrings must stay above cliPrefix, commandName and cliOptions,
   * because those call decryptString.
   */
  companion object {
    // Per-position masks applied while unpacking the string table
    private val TABLE_MASK = intArrayOf(116, 79, 17, 8, 84, 60, 46)

    // Selects the starting keys of an entry from its first character
    private val SUBSTITUTION = intArrayOf(
      223, 44, 131, 218, 185, 1, 151, 7, 59, 10,
      148, 239, 4, 57, 129, 126, 38, 207, 251, 65,
      160, 145, 128, 72, 210, 18, 142, 171, 35, 52,
      23, 113, 88, 100, 166, 163, 174, 199, 195, 11,
      96, 84, 91, 169, 109, 150, 196, 227, 204, 108,
      250, 238, 233, 231, 229, 243, 118, 179, 107, 170,
      60, 180, 123, 190, 253, 36, 252, 254, 104, 245,
      92, 86, 165, 212, 94, 206, 234, 99, 37, 216,
      240, 27, 162, 103, 246, 64, 14, 155, 247, 237,
      0, 137, 183, 83, 153, 124, 214, 97, 178, 62,
      49, 232, 15, 144, 85, 146, 25, 58, 241, 172,
      78, 138, 200, 80, 242, 156, 32, 17, 51, 2,
      24, 75, 213, 50, 66, 77, 40, 205, 191, 69,
      89, 20, 189, 22, 143, 134, 73, 19, 133, 115,
      192, 90, 222, 16, 46, 3, 141, 158, 121, 68,
      149, 127, 93, 197, 173, 76, 71, 8, 42, 159,
      30, 177, 112, 125, 5, 34, 186, 147, 26, 175,
      188, 74, 135, 154, 152, 168, 48, 193, 98, 45,
      202, 164, 211, 87, 255, 249, 61, 122, 187, 230,
      236, 176, 55, 244, 221, 117, 95, 226, 235, 219,
      6, 157, 81, 139, 82, 33, 31, 140, 105, 203,
      67, 21, 39, 182, 194, 116, 208, 119, 12, 184,
      41, 215, 224, 114, 29, 43, 47, 56, 120, 198,
      167, 201, 53, 161, 102, 13, 132, 228, 217, 136,
      70, 63, 225, 130, 106, 79, 28, 220, 9, 181,
      209, 110, 111, 248, 54, 101
    )

    private val encryptedStrings: Array<String?> = unpackStringTable()
    /**
     * The cache has the same 52 slots as the table. A slot stays null until its entry is first
     * requested.
     */
    private val decryptedStrings = arrayOfNulls<String>(52)

    @JvmField
    val cliPrefix: String = decryptString(640334770, -640340203, 83244415793877L.toInt())

    @JvmField
    val commandName: String = decryptString(640334771, 640326295, 83244415793877L.toInt())

    /**
     * Built after the string tables exist, and used for both parsing and help output.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    // Each packed blob holds entries prefixed by their length; the first entry's length is given
    private fun unpackStringTable(): Array<String?> {
      // The table is shared by both unpack calls. count carries over between them, so each entry's
      // index depends on the order of the calls.
      val table = arrayOfNulls<String>(52)
      var count = 0

      fun unpack(blob: String, firstLength: Int, blobKey: Int) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          var index = 0
          do {
            // Each character is XORed with blobKey combined with a mask that cycles every 7
            // positions, so position 8 uses TABLE_MASK[1] again.
            chars[index] = (chars[index].code xor (blobKey xor TABLE_MASK[index % 7])).toChar()
            index++
          } while (index < chars.size)
          table[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          // After each entry, the next character gives the length of the following entry. For the
          // first blob, characters 0 to 13 form entry one, and the code of character 14 is the
          // next length.
          length = blob[position].code
          position++
        }
      }

      // The first blob uses first length 14 and key 14. The second uses 43 and 27 and continues
      // filling the table where the first stopped.
      unpack("êQ·Óv\u00171s¥²\u001bh£\u0090\u0001 \u0001 \u000fÎ.[¹7Fg¢\u0083M¸®K\u0003\u0085\u0004[_2|\u000egj\u0091ÚJ¥cÅ\u0095Ò4^\u000c>!&üÌ9\u0019\u0080Ü\u000f]NÉï\u008e7¦µr¥z\u000bÉqénå\u008fÕ\u009e§Ý'u\n\u0001 \u0001 \u0001 ", 14, 14)
      unpack("GÝ:t®\u008f´\u0006¾[\u0018MZÝ\u0088vr\ní0©´\u0093\u0096û.¹&ôVë´NnYÙÑ5\u0005å=Wd\u0001 \u0001 \rÅG*AB\u008c\u001b5\u001f7\u009dä\u0000'\u001a\u0014\u008cí\u0083dçß¬T@\u001b\b%ý'APkÀ\u009e\u0010I®gy ²æAámeZ\u0003ã\u0011\"\u00ad\r\u00a0ä\u00865×\u0002©äI\rW£Y\u0017c\u0015¾m>¬¦1¬\u0084\u0006»_§7bq\u0098\u0093aÚÔ\u008a\u0012»à!'ÅäÊ#(´Ê²Ul\u009fÑ©s\u0001 \u0001 \u0011\u000e\u0001\u0013æ\u008bå\u0017\n~ö*X9\u008e2Ði\u0005-\u0011XÅÍ\u0006»ÿ¸\u0090\u001f\u008d\r\u001fðJßë8\u001cFê\u0007ú5'\u0005³ä\"'¯\u0001 \rbÿéâ\u0019¤|\u00958_»%w\u000e\u0007\u00852\u007f¯î\u0094yê\u008dÎ\u009a\\Ê\u000bM\u0083\$\u0005î*LATV5\r\u0012´ç\u008bØ\u0089D,7íP*i\u0014 ¶D½Ðã\u0090\u0010¤X\"\u008bJw2]í\u0094¿!\u000eò\u009aèæ\u0085½èV\u0019«0ßT½\u000b»1\u0086IîåýKÃ¶h\u000f\u001d3R\ttí®J©\u0096%*\u0088|\u0010\u0001 \u0001 \u001fÁ\u001f8[(«0b¿q\u009bvÆZrc\u0014¹\u00137\u0004=\u000eÎ`^²l\u0090¹Ô\u0001 \rörLç\u008eX\u0082¯,|û\u0097Ì%LY\\D¸Q\u0080y@\u0080Ý\u0081»v\u008bM\u008f\u001d²i¥%.\b\u008b\u00ad½(U\u0012\u0097\u0007«\u0017ÚJ*#É\u008bò\u00ad]ÎJb²P4qóû\u0014\u0002JW)Hït2ç\u0094(6\u0095#K©6\u0090#\u009e#÷iþ\u0095ðr+YÜ\u0016ä\u008dEÁºw\u009fù±å¯\u0096L#æW\u0002vâ¦6\u0002r\"¯\u001a\u009dDfçÿ\"cæ\u0004¶Vb²á\u0096@Üfãr¸\u0080&Ö|Q\t\u001c\u0087æ\u008a±1d»\u0088\rrMÜ\u0000\u009c¤À0d\u0092îâ÷%\u008f«\u008c\u0083voY¾{xº\u009eW\u0095\u00161<\u0092Ä\u0098k\u001b÷Ï°UÚ7¹ñ\n{\u0018\u0098¬»ä#6\u008c\rM¢ÒµáM Ë\u007f\u000c:ë:µPË´\u001brxáÝè\u001f\u008d\u0006H\rV\u0004/\u000c )ç%D\u008bHD\u001e1þY\u0090òbL\u0003Awj4Ô±?o\u0011\n5ØãÁaH\u0017\u0087ì\u008dkVzS\n°F*\u008d\u008e\u0084\u00ad\u0014©\u0003~æ2v1\u0004Ò\\\u0003}\u001eÑ\u001c\u008c6\u0007ãr\u001eéIímB¦ú¹,\u0003M©\u0091>'6\u008bû¤)Jº\u000e\u000bU<ä°F^îÿ¶ç_\u008bÁ", 43, 27)
      return table
    }

    // Decrypts a table entry once and caches the result
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The 16-bit mask keeps the index in 0 to 65535, and callers' selector and key pairs must
      // land inside the 52 table slots.
      val index = (selector xor key xor 0xffff8155.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first stored character picks a shift from SUBSTITUTION, and that shift is subtracted
        // from both starting keys.
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key seeds even positions and the second byte seeds odd ones. A
        // negative result wraps by 256, so 10 minus 30 gives 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the just-decoded
            // character. For example, key 9 with character 0 becomes 33, so each output depends on
            // all earlier characters of the same parity.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning and caching mean each entry is decoded at most once per slot, and later calls
        // return the cached string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
