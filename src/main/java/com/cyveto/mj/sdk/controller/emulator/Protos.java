/*
 * Hand-written protobuf-nano classes for the emulator's PhoneEvent: an int type plus up to five
 * optional sub-messages (motion with repeated touch pointers, gyroscope, accelerometer,
 * orientation and key). Each class pairs writeTo with computeSerializedSize, and the two must skip
 * and count the same fields. Each mergeFrom loop dispatches on the raw wire tag, (field number <<
 * 3) | wire type, and passes any other tag to WireFormatNano.parseUnknownField to skip. The three
 * sensor messages share one base class, whose mergeOtherField hook lets OrientationEvent read its
 * extra w field without copying the loop.
 */
package com.cyveto.mj.sdk.controller.emulator;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * The controller emulator's PhoneEvent message on protobuf-nano, with only the fields this app
 * reads. Fields holding their default value are not written.
 */
public interface Protos {

    /**
     * Each sub-message field stays null until its tag is seen, so callers must null-check before
     * reading. A null field is neither written nor counted.
     */
    final class PhoneEvent extends MessageNano {
        public int type;                                // 1
        public MotionEvent motionEvent;                 // 2
        public GyroscopeEvent gyroscopeEvent;           // 3
        public AccelerometerEvent accelerometerEvent;   // 4
        public OrientationEvent orientationEvent;       // 6
        public KeyEvent keyEvent;                       // 7

        /**
         * Merges into a fresh instance, so nothing carries over between calls, and a truncated or
         * malformed buffer throws InvalidProtocolBufferNanoException.
         */
        public static PhoneEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PhoneEvent(), data);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A zero type is the default and is not written, so a reader sees the same 0 whether
            // the sender set it or not.
            if (type != 0) {
                output.writeInt32(1, type);
            }
            writeMessage(output, 2, motionEvent);
            writeMessage(output, 3, gyroscopeEvent);
            writeMessage(output, 4, accelerometerEvent);
            writeMessage(output, 6, orientationEvent);
            writeMessage(output, 7, keyEvent);
        }

        @Override
        protected int computeSerializedSize() {
            // Must add up to exactly the bytes writeTo emits, because a parent's length prefix and
            // the output buffer size come from this value. A field added to one method needs the
            // same test in the other.
            return (type != 0 ? CodedOutputByteBufferNano.computeInt32Size(1, type) : 0)
                    + messageSize(2, motionEvent) + messageSize(3, gyroscopeEvent) + messageSize(4, accelerometerEvent)
                    + messageSize(6, orientationEvent) + messageSize(7, keyEvent);
        }

        @Override
        public PhoneEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // Tag 8 is field 1 as a varint (1 << 3 | 0). Tags 18, 26, 34, 50 and 58 are fields
                // 2, 3, 4, 6 and 7 as length-delimited; for example, 2 << 3 | 2 = 18.
                int tag = input.readTag();
                switch (tag) {
                    // readTag yields 0 once the input is used up, which is the normal exit.
                    case 0:
                        return this;
                    case 8:
                        type = input.readInt32();
                        break;
                    case 18:
                        // Reuses an existing sub-message, so a second field 2 merges into the
                        // first one instead of replacing it, as protobuf merge rules require.
                        input.readMessage(motionEvent = motionEvent == null ? new MotionEvent() : motionEvent);
                        break;
                    case 26:
                        input.readMessage(gyroscopeEvent = gyroscopeEvent == null ? new GyroscopeEvent() : gyroscopeEvent);
                        break;
                    case 34:
                        input.readMessage(accelerometerEvent = accelerometerEvent == null ? new AccelerometerEvent() : accelerometerEvent);
                        break;
                    case 50:
                        input.readMessage(orientationEvent = orientationEvent == null ? new OrientationEvent() : orientationEvent);
                        break;
                    case 58:
                        input.readMessage(keyEvent = keyEvent == null ? new KeyEvent() : keyEvent);
                        break;
                    // Field 5, any unknown field and any known field sent with another wire type
                    // land here and are skipped. parseUnknownField returns false only on an
                    // end-group tag, which stops the parse.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        /**
         * Writes nothing for a null sub-message, and messageSize below mirrors this by counting 0.
         */
        private static void writeMessage(CodedOutputByteBufferNano output, int field, MessageNano message) throws IOException {
            if (message != null) {
                output.writeMessage(field, message);
            }
        }

        private static int messageSize(int field, MessageNano message) {
            return message != null ? CodedOutputByteBufferNano.computeMessageSize(field, message) : 0;
        }

        /**
         * Skips 0F. Since -0.0F == 0F in Java, a negative zero is dropped too and reads back as
         * the +0 default.
         */
        private static void writeFloat(CodedOutputByteBufferNano output, int field, float value) throws IOException {
            if (value != 0F) {
                output.writeFloat(field, value);
            }
        }

        private static int floatSize(int field, float value) {
            return value != 0F ? CodedOutputByteBufferNano.computeFloatSize(field, value) : 0;
        }

        /**
         * Counts a timestamp only when it is non-zero, matching the timestamp != 0L tests in the
         * writeTo methods.
         */
        private static int int64Size(int field, long value) {
            return value != 0L ? CodedOutputByteBufferNano.computeInt64Size(field, value) : 0;
        }

        public static final class MotionEvent extends MessageNano {
            public long timestamp;                      // 1
            public int action;                          // 2
            /**
             * Starts as an empty array rather than null, so the write and size loops need no null
             * check.
             */
            public Pointer[] pointers = new Pointer[0]; // 3, repeated

            public static final class Pointer extends MessageNano {
                public int id;                          // 1
                public float normalizedX;               // 2
                public float normalizedY;               // 3

                @Override
                public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                    if (id != 0) {
                        output.writeInt32(1, id);
                    }
                    writeFloat(output, 2, normalizedX);
                    writeFloat(output, 3, normalizedY);
                }

                @Override
                protected int computeSerializedSize() {
                    return (id != 0 ? CodedOutputByteBufferNano.computeInt32Size(1, id) : 0)
                            + floatSize(2, normalizedX) + floatSize(3, normalizedY);
                }

                @Override
                public Pointer mergeFrom(CodedInputByteBufferNano input) throws IOException {
                    while (true) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            case 8:
                                id = input.readInt32();
                                break;
                            // 21 is field 2 with wire type 5 (2 << 3 | 5), a fixed 32-bit float,
                            // and 29 is field 3 in the same way.
                            case 21:
                                normalizedX = input.readFloat();
                                break;
                            case 29:
                                normalizedY = input.readFloat();
                                break;
                            default:
                                if (!WireFormatNano.parseUnknownField(input, tag)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (timestamp != 0L) {
                    output.writeInt64(1, timestamp);
                }
                if (action != 0) {
                    output.writeInt32(2, action);
                }
                // Each pointer is written as its own field-3 entry in array order, which is how a
                // repeated message field is encoded. writeMessage skips a null element.
                for (Pointer pointer : pointers) {
                    writeMessage(output, 3, pointer);
                }
            }

            @Override
            protected int computeSerializedSize() {
                int size = int64Size(1, timestamp) + (action != 0 ? CodedOutputByteBufferNano.computeInt32Size(2, action) : 0);
                for (Pointer pointer : pointers) {
                    size += messageSize(3, pointer);
                }
                return size;
            }

            @Override
            public MotionEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8:
                            timestamp = input.readInt64();
                            break;
                        case 16:
                            action = input.readInt32();
                            break;
                        case 26:
                            Pointer pointer = new Pointer();
                            input.readMessage(pointer);
                            // Grows the array by one for each pointer read. A message with three
                            // pointers therefore makes copies of length 1, 2 and 3 and keeps the
                            // wire order.
                            pointers = Arrays.copyOf(pointers, pointers.length + 1);
                            pointers[pointers.length - 1] = pointer;
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                    }
                }
            }
        }

        /** timestamp 1, x 2, y 3, z 4: the form the sensor events share. */
        public abstract static class SensorEvent extends MessageNano {
            /**
             * Shared layout: timestamp is a varint int64 at tag 8, and x, y and z are fixed32
             * floats at tags 21, 29 and 37.
             */
            public long timestamp;
            public float x;
            public float y;
            public float z;

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (timestamp != 0L) {
                    output.writeInt64(1, timestamp);
                }
                writeFloat(output, 2, x);
                writeFloat(output, 3, y);
                writeFloat(output, 4, z);
            }

            @Override
            protected int computeSerializedSize() {
                return int64Size(1, timestamp) + floatSize(2, x) + floatSize(3, y) + floatSize(4, z);
            }

            @Override
            public SensorEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8:
                            timestamp = input.readInt64();
                            break;
                        case 21:
                            x = input.readFloat();
                            break;
                        case 29:
                            y = input.readFloat();
                            break;
                        case 37:
                            z = input.readFloat();
                            break;
                        default:
                            // A subclass gets first look at each tag through mergeOtherField, and
                            // only a declined tag goes to the generic skipper. So GyroscopeEvent
                            // and AccelerometerEvent skip tag 45, while OrientationEvent reads it
                            // as w.
                            if (!mergeOtherField(input, tag) && !WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                    }
                }
            }

            /** A field beyond the shared four; false when the tag is not one of this message's. */
            boolean mergeOtherField(CodedInputByteBufferNano input, int tag) throws IOException {
                // The base version claims no tags, which is all GyroscopeEvent and
                // AccelerometerEvent need.
                return false;
            }
        }

        public static final class GyroscopeEvent extends SensorEvent {
        }

        public static final class AccelerometerEvent extends SensorEvent {
        }

        /** The shared four and w 5. */
        public static final class OrientationEvent extends SensorEvent {
            public float w;

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // Writes the shared four fields first, so w (field 5) follows them in field-number
                // order.
                super.writeTo(output);
                writeFloat(output, 5, w);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize() + floatSize(5, w);
            }

            @Override
            boolean mergeOtherField(CodedInputByteBufferNano input, int tag) throws IOException {
                // 45 is field 5 as fixed32 (5 << 3 | 5).
                if (tag != 45) {
                    return false;
                }
                w = input.readFloat();
                return true;
            }
        }

        public static final class KeyEvent extends MessageNano {
            public int action;                          // 1
            public int code;                            // 2

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // With both action and code at 0 this writes no bytes. PhoneEvent still emits such
                // a key event as tag 58 followed by a zero length.
                if (action != 0) {
                    output.writeInt32(1, action);
                }
                if (code != 0) {
                    output.writeInt32(2, code);
                }
            }

            @Override
            protected int computeSerializedSize() {
                return (action != 0 ? CodedOutputByteBufferNano.computeInt32Size(1, action) : 0)
                        + (code != 0 ? CodedOutputByteBufferNano.computeInt32Size(2, code) : 0);
            }

            @Override
            public KeyEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8:
                            action = input.readInt32();
                            break;
                        // 16 is field 2 as a varint (2 << 3 | 0).
                        case 16:
                            code = input.readInt32();
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                    }
                }
            }
        }
    }
}
