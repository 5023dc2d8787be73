/*
 * Turns the connection form's arguments into a structure of five elements and back. The element
 * order in the descriptor fixes the indexes that serialize writes and deserialize reads: 0 is
 * host, 1 is port, and 2 to 4 are display name, user name and identity file. Only host is
 * required, and the other four may be null.
 */
package fleet.ssh.frontend

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * The connection form's fields; the optional ones are null when left empty.
 */
data class SshConnectionArguments(
  val host: String,
  val port: Int?,
  val displayName: String?,
  val username: String?,
  val identityFile: String?,
)

@OptIn(ExperimentalSerializationApi::class)
object SshConnectionArgumentsSerializer : KSerializer<SshConnectionArguments> {
  /**
   * The serial name and element names are what formats such as JSON write as the type and keys, so
   * renaming one changes the stored form.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("fleet.ssh.frontend.SshConnectionArguments") {
    element<String>("host")
    element<Int?>("port")
    element<String?>("displayName")
    element<String?>("username")
    element<String?>("identityFile")
  }

  override fun serialize(encoder: Encoder, value: SshConnectionArguments) = encoder.encodeStructure(descriptor) {
    encodeStringElement(descriptor, 0, value.host)
    encodeNullableSerializableElement(descriptor, 1, Int.serializer(), value.port)
    // The three optional strings take indexes 2 to 4 in list order; identityFile, for example, is
    // i = 2 and goes out as element 4.
    listOf(value.displayName, value.username, value.identityFile).forEachIndexed { i, field ->
      encodeNullableSerializableElement(descriptor, i + 2, String.serializer(), field)
    }
  }

  override fun deserialize(decoder: Decoder): SshConnectionArguments = decoder.decodeStructure(descriptor) {
    var host: String? = null
    var port: Int? = null
    val optional = arrayOfNulls<String>(3)
    while (true) {
      // Elements may come in any order, and absent ones stay null. Index 4, for example, lands in
      // optional[2], the identity file, and any index outside 0 to 4 throws.
      when (val index = decodeElementIndex(descriptor)) {
        CompositeDecoder.DECODE_DONE -> break
        0 -> host = decodeStringElement(descriptor, 0)
        1 -> port = decodeNullableSerializableElement(descriptor, 1, Int.serializer())
        in 2..4 -> optional[index - 2] = decodeNullableSerializableElement(descriptor, index, String.serializer())
        else -> throw SerializationException("Unexpected element $index")
      }
    }
    // Host is the one element that must appear; without it decoding throws.
    SshConnectionArguments(host ?: throw SerializationException("No host"), port, optional[0], optional[1], optional[2])
  }
}
