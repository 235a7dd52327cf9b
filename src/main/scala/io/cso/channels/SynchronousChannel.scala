package io.cso.channels

import io.cso._

/** Unbuffered channel for communication between active entities ([[io.cso.Proc Proc]]s).
  * Writers to the channel wait until their datum has been transferred to a reader;
  * readers wait until there is a writer with whom to rendezvous. 
  * */
final class SynchronousChannel[E] private[cso] (fair: Boolean) extends DualAltChannel[E] {
  import Alt.{BranchStatus, CLOSED}
  import SynchronousChannelTransferer._

  final private[this] val transferer: Transferer[E] =
    if (fair) new TransferQueue[E]
    else new TransferStack[E]

  // Write a value to the channel
  @inline private[this] def writeImpl(fromAltContext: Boolean, e: E): Unit = {
    // Null is refused because a null item is what marks a transfer call as a read.
    if (e == null) throw new IllegalArgumentException
    // A null result means the datum was not handed to any reader.
    if (transferer.transfer(e, if (fromAltContext) FROMALT else REGULAR) == null) throw new IllegalStateException
  }
  // Retrieve a value from the channel
  @inline private[this] def readImpl(fromAltContext: Boolean): E = {
    // Passing null as the item makes this call a read rather than a write.
    val ret = transferer.transfer(null.asInstanceOf[E], if (fromAltContext) FROMALT else REGULAR)
    if (ret == null) throw new IllegalStateException
    ret
  }

  /** `chan ! foo` Writes the value `foo` to the channel `chan`, waiting if necessary for another thread/process to read the datum.  See also [[write]]. */
  def ! (e: E): Unit = writeImpl(false, e)
  def write (e: E): Unit = writeImpl(false, e)
  def altWrite (e: E): Unit = writeImpl(true, e)

  /** `chan.?` or `chan?` retrieves an (isolated) value from the channel, waiting if necessary until a value is available.  See also [[read]]. */
  def ? (): E = readImpl(false)
  def read(): E = readImpl(false)
  def altRead: E = readImpl(true)

  def close: Unit = {
    // The flag is cleared before the hook runs, so registrations made from then on report CLOSED.
    transferer.isOpen = false
    altCloseHook
  }

  def ? [U] (f: PausableFunction1[E,U]): U = f(?())
  def ? [U] (f: E => U): U = f(?())

  def isOpen(): Boolean = transferer.isOpen
  /**
   * Reading and writing share one open flag, so closing shuts both directions at once.
   */
  def isOpenForWrite(): Boolean = transferer.isOpen

  /** Only for use by `Alt`: Register with the given `Alt` the willingness to read from the channel, also specifying the branch number that will be passed to `Alt` once the channel is ready to read. */
  def registerIn (a: GeneralisedAlt, n: Int): BranchStatus = {
    // On a closed channel the Alt is never registered.
    if (!transferer.isOpen) CLOSED else register(a, true, n)
  }

  /** Only for use by `Alt`: Register with the given `Alt` the willingness to write to the channel, also specifying the branch number that will be passed to `Alt` once the channel is ready to write. */
  def registerOut (a: GeneralisedAlt, n: Int): BranchStatus = {
    if (!transferer.isOpen) CLOSED else register(a, false, n)
  }
  
  override private [cso] def commitIn: Boolean = transferer.commitIn
  override private [cso] def commitOut: Boolean = transferer.commitOut
  
  override protected [cso] def values: Iterator[E] = Iterator.empty
}
