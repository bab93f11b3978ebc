/*
 * Protocol-buffer-style message classes. Options holds five optional fields: bool, string, double,
 * a nested Batch and bytes. Entry holds two optional Options, and Batch holds a repeated list of
 * Entry, so an Options can nest Batches to any depth. Each class writes only the fields whose
 * has-flag is set, computes its size by the same rules, and parses by reading tags until it gets a
 * tag of 0. Unset message fields point at the other class's shared DEFAULT_INSTANCE, which the
 * merge code avoids mutating.
 */
package com.jallador.m2active.client.b.messages;

import com.jallador.proto.ByteString;
import com.jallador.proto.CodedInput;
import com.jallador.proto.CodedOutput;
import com.jallador.proto.Message;
import com.jallador.proto.VectorUtil;

import java.util.Enumeration;
import java.util.Vector;

public final class Messages {
  public static final class Entry extends Message {
    public static final Entry DEFAULT_INSTANCE = new Entry();

    // optional Options first = 1;
    private boolean hasFirst;
    /**
     * Until it is set, this points at the shared Options.DEFAULT_INSTANCE; the has-flag, not the
     * value, decides whether the field is written.
     */
    private Options first_ = Options.DEFAULT_INSTANCE;
    public boolean hasFirst() { return hasFirst; }
    public Options getFirst() { return first_; }
    /**
     * The has-flag is set even when value is the default instance, so the field is then written as
     * an empty sub-message.
     */
    public Entry setFirst(Options value) {
      hasFirst = true;
      first_ = value;
      return this;
    }
    
    // optional Options second = 2;
    private boolean hasSecond;
    private Options second_ = Options.DEFAULT_INSTANCE;
    public boolean hasSecond() { return hasSecond; }
    public Options getSecond() { return second_; }
    public Entry setSecond(Options value) {
      hasSecond = true;
      second_ = value;
      return this;
    }
    
    @Override
    public void writeTo(CodedOutput output) {
      // Fields are written in field-number order and only when flagged; getSerializedSize must
      // count exactly the same fields, or the length prefix a parent writes for this message will
      // not match its bytes.
      if (hasFirst()) {
        output.writeMessage(1, getFirst());
      }
      if (hasSecond()) {
        output.writeMessage(2, getSecond());
      }
    }
    
    /**
     * The size is computed on the first call and kept; no setter resets cachedSize, so later calls
     * report the fields as they were at that first call.
     */
    private int cachedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = cachedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasFirst()) {
        size += CodedOutput
          .computeMessageSize(1, getFirst());
      }
      if (hasSecond()) {
        size += CodedOutput
          .computeMessageSize(2, getSecond());
      }
      cachedSize = size;
      return size;
    }
    
    @Override
    public void mergeFrom(CodedInput input) {
      while (true) {
        // A tag is field number * 8 + wire type: 10 is field 1 and 18 is field 2, both
        // length-delimited (type 2).
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return;
              
          case 10: {
            Options subMessage = new Options();
            // Seeding the new Options with the earlier value makes a repeated field 1 merge
            // instead of replace: a later occurrence overrides only the fields it carries, and
            // Options.mergeFrom(Options) does that per-field work.
            if (hasFirst()) {
              subMessage.mergeFrom(getFirst());
            }
            input.readMessage(subMessage);
            setFirst(subMessage);
            break;
          }
          
          case 18: {
            Options subMessage = new Options();
            if (hasSecond()) {
              subMessage.mergeFrom(getSecond());
            }
            input.readMessage(subMessage);
            setSecond(subMessage);
            break;
          }

          // Other tags, including field 1 or 2 sent with a different wire type, are skipped so
          // extra fields do not stop parsing.
          default: {
            input.skipField(tag);
            break;
          }
        }
      }
    }
    
  }
  
  public static final class Batch extends Message {
    public static final Batch DEFAULT_INSTANCE = new Batch();

    // repeated Entry item = 1;
    private Vector items = VectorUtil.EMPTY;
    /**
     * Returns the live internal Vector, which is the shared VectorUtil.EMPTY until the first
     * addItem; adding to it directly would change the empty list that every new batch starts with.
     */
    public Vector getItemList() { return items; }
    public int getItemCount() { return items.size(); }
    public Entry getItem(int index) { return (Entry)items.elementAt(index); }
    public Batch addItem(Entry value) {
      // Swapping out the shared sentinel before the first add keeps VectorUtil.EMPTY empty for
      // every other batch.
      if (items == VectorUtil.EMPTY) {
        items = new Vector();
      }
      items.addElement(value);
      return this;
    }
    
    /**
     * Each tag-10 record in input becomes one item, in the order it arrives.
     */
    public static Batch parseFrom(CodedInput input) {
      Batch batch = new Batch();
      batch.mergeFrom(input);
      return batch;
    }
    
    @Override
    public void writeTo(CodedOutput output) {
      Enumeration i = getItemList().elements();
      while (i.hasMoreElements()) {
        output.writeMessage(1, (Entry) i.nextElement());
      }
    }
    
    private int cachedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = cachedSize;
      if (size != -1) return size;
    
      size = 0;
      Enumeration i = getItemList().elements();
      while (i.hasMoreElements()) {
        size += CodedOutput
          .computeMessageSize(1, (Entry) i.nextElement());
      }
      cachedSize = size;
      return size;
    }
    
    // Appends the items of the other batch; an empty batch takes over the other's item list.
    public void mergeFrom(Batch other) {
      // After a takeover both batches hold the same Vector, so a later addItem on either one is
      // seen by both; appendAll is reached only when this batch already has its own non-empty
      // Vector, never the shared empty one.
      if (!other.items.isEmpty()) {
        if (items.isEmpty()) {
          items = other.items;
        } else {
          VectorUtil.appendAll(items, other.items);
        }
      }
    }
    
    @Override
    public void mergeFrom(CodedInput input) {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return;
          
          // Each occurrence of field 1 is parsed into a new Entry and appended; unlike Entry's own
          // fields, repeated items are never merged with one another.
          case 10: {
            Entry entry = new Entry();
            input.readMessage(entry);
            addItem(entry);
            break;
          }
            
          default: {
            input.skipField(tag);
            break;
          }
        }
      }
    }
  
  }
  
  public static final class Options extends Message {
    public static final Options DEFAULT_INSTANCE = new Options();

    // optional bool enabled = 1;
    private boolean hasEnabled;
    private boolean enabled_ = false;
    public boolean hasEnabled() { return hasEnabled; }
    public boolean isEnabled() { return enabled_; }
    public Options setEnabled(boolean value) {
      hasEnabled = true;
      enabled_ = value;
      return this;
    }
    
    // optional string label = 2;
    private boolean hasLabel;
    private String label_ = "";
    public boolean hasLabel() { return hasLabel; }
    public String getLabel() { return label_; }
    public Options setLabel(String value) {
      hasLabel = true;
      label_ = value;
      return this;
    }
    
    // optional double ratio = 3;
    private boolean hasRatio;
    private double ratio_ = 0D;
    public boolean hasRatio() { return hasRatio; }
    public double getRatio() { return ratio_; }
    public Options setRatio(double value) {
      hasRatio = true;
      ratio_ = value;
      return this;
    }
    
    // optional Batch batch = 4;
    private boolean hasBatch;
    private Batch batch_ = Batch.DEFAULT_INSTANCE;
    public boolean hasBatch() { return hasBatch; }
    public Batch getBatch() { return batch_; }
    public Options setBatch(Batch value) {
      hasBatch = true;
      batch_ = value;
      return this;
    }
    /**
     * The current batch is appended to only when it is flagged and is not Batch.DEFAULT_INSTANCE;
     * otherwise value is adopted by reference, so the shared default never receives items.
     */
    public Options mergeBatch(Batch value) {
      if (hasBatch() &&
          batch_ != Batch.DEFAULT_INSTANCE) {
        batch_.mergeFrom(value);
      } else {
        batch_ = value;
      }
      hasBatch = true;
      return this;
    }
    
    // optional bytes format = 5;
    private boolean hasFormat;
    private ByteString format_ = ByteString.EMPTY;
    public boolean hasFormat() { return hasFormat; }
    public ByteString getFormat() { return format_; }
    public Options setFormat(ByteString value) {
      hasFormat = true;
      format_ = value;
      return this;
    }
    
    @Override
    public void writeTo(CodedOutput output) {
      if (hasEnabled()) {
        output.writeBool(1, isEnabled());
      }
      if (hasLabel()) {
        output.writeString(2, getLabel());
      }
      if (hasRatio()) {
        output.writeDouble(3, getRatio());
      }
      if (hasBatch()) {
        output.writeMessage(4, getBatch());
      }
      if (hasFormat()) {
        output.writeBytes(5, getFormat());
      }
    }
    
    private int cachedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = cachedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasEnabled()) {
        size += CodedOutput
          .computeBoolSize(1, isEnabled());
      }
      if (hasLabel()) {
        size += CodedOutput
          .computeStringSize(2, getLabel());
      }
      if (hasRatio()) {
        size += CodedOutput
          .computeDoubleSize(3, getRatio());
      }
      if (hasBatch()) {
        size += CodedOutput
          .computeMessageSize(4, getBatch());
      }
      if (hasFormat()) {
        size += CodedOutput
          .computeBytesSize(5, getFormat());
      }
      cachedSize = size;
      return size;
    }
    
    /**
     * Copies each field that other has set, overwriting the scalar, string and bytes values, while
     * the batch goes through mergeBatch so items accumulate: if this has ratio 1 and a batch of 2
     * entries, and other has ratio 2 and a batch of 1, the result has ratio 2 and 3 entries.
     */
    public void mergeFrom(
        Options other) {
      if (other.hasEnabled()) {
        setEnabled(other.isEnabled());
      }
      if (other.hasLabel()) {
        setLabel(other.getLabel());
      }
      if (other.hasRatio()) {
        setRatio(other.getRatio());
      }
      if (other.hasBatch()) {
        mergeBatch(other.getBatch());
      }
      if (other.hasFormat()) {
        setFormat(other.getFormat());
      }
    }

    @Override
    public void mergeFrom(CodedInput input) {
      while (true) {
        int tag = input.readTag();
        // Tags here are 8 for field 1 as a varint, 18 for field 2, 34 for field 4 and 42 for field
        // 5, all length-delimited, and 25 for field 3 as a fixed 64-bit value (3 * 8 + 1).
        switch (tag) {
          case 0:
            return;
          
          case 8:
            setEnabled(input.readBool());
            break;
          
          case 18:
            setLabel(input.readString());
            break;
          
          case 25:
            setRatio(input.readDouble());
            break;
          
          case 34: {
            // subBatch starts empty, so Batch.mergeFrom(Batch) makes it take over the existing
            // batch's Vector, and entries read into it land in that same Vector. Two occurrences
            // of field 4 with 2 and 1 entries therefore yield one batch of 3, and the earlier
            // Batch object sees the new items too.
            Batch subBatch = new Batch();
            if (hasBatch()) {
              subBatch.mergeFrom(getBatch());
            }
            input.readMessage(subBatch);
            setBatch(subBatch);
            break;
          }
            
          case 42:
            setFormat(input.readBytes());
            break;
          
          default: {
            input.skipField(tag);
            break;
          }
        }
      }
    }
    
  }
}
