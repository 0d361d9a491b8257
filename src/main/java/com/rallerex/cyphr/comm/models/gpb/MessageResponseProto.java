/*
 * Defines a message with four fields (two byte blocks, a UTF-8 string and an unsigned 32-bit
 * number), with wire-format parsing, serialization and a mutable Builder, all built on the
 * protobuf runtime. A static block registers the type's descriptor from embedded data, and both
 * the message and its Builder read that descriptor and the field accessor table from the outer
 * class, so reflective access depends on that block having run. A message is filled once, by the
 * parsing constructor or by Builder.buildPartial, and a bit mask records which fields were
 * present. Fields 1, 2 and 3 are required, so build() and the parseFrom methods reject a message
 * missing any of them, while field 4 is optional.
 */
package com.rallerex.cyphr.comm.models.gpb;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder for the descriptor state and the nested types; the private constructor keeps it from
 * being instantiated.
 */
public final class MessageResponseProto {

    /**
     * Maps the camel-case field names to the message and Builder accessors for reflective access;
     * it is assigned once, inside the descriptor assigner.
     */
    private static GeneratedMessage.FieldAccessorTable
        internal_static_MessageResponse_fieldAccessorTable;
    /**
     * Stays null until the static initializer's assigner callback stores the built file
     * descriptor.
     */
    private static Descriptors.FileDescriptor descriptor;

    private static Descriptors.Descriptor
        internal_static_MessageResponse_descriptor;

    static {
        // Serialized file descriptor that the runtime parses; its field numbers, types and labels
        // must stay in step with the tag constants, switch cases and required checks below, or
        // reflection and wire parsing would disagree.
        String[] descriptorData = {
            "\n\025MessageResponse.proto\"g\n\017MessageResponse\022"
                +
                "\021\n"
                +
                "\tkey_block\030\001 \002(\f\022\025\n\r"
                +
                "message_block\030\002 \002(\f\022\026\n\016recipient_hmac\030\003 "
                + "\002(\t\022\022\n\ntime_stamp\030\004 \001(\r"
                +
                "B:\n"
                + "\"com.rallerex.cyphr.comm.models.gpbB\024MessageResponseProto" };
        // Callback the runtime invokes once the descriptor data is parsed, so that the static
        // fields are set before any message type is used.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
            new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                @Override
                public ExtensionRegistry assignDescriptors(
                    Descriptors.FileDescriptor root) {
                    descriptor = root;
                    // The file declares a single message type, so it sits at index 0.
                    internal_static_MessageResponse_descriptor =
                        getDescriptor().getMessageTypes().get(0);
                    // The names follow the descriptor's field order, and the runtime derives has,
                    // get, set and clear method names from them, so renaming an accessor means
                    // changing the matching entry here.
                    internal_static_MessageResponse_fieldAccessorTable =
                        new GeneratedMessage.FieldAccessorTable(
                            internal_static_MessageResponse_descriptor,
                            new String[] { "KeyBlock", "MessageBlock", "RecipientHmac", "TimeStamp", });
                    // Returning null tells the runtime there are no extensions to register.
                    return null;
                }
            };
        // The empty array means the descriptor depends on no other files.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
            descriptorData,
            new Descriptors.FileDescriptor[] {

            }, assigner);
    }

    private MessageResponseProto() {
    }

    /**
     * Left empty because the type declares no extensions.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static final class MessageResponse extends
        GeneratedMessage implements MessageResponseOrBuilder {

        private static final long serialVersionUID = 0L;

        /**
         * parsePartialFrom runs the parsing constructor without checking required fields; the
         * library's parseFrom wrappers built on it add that check.
         */
        public static Parser<MessageResponse> PARSER
            =
            new AbstractParser<MessageResponse>() {
                @Override
                public MessageResponse parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry
                )
                    throws InvalidProtocolBufferException {
                    return new MessageResponse(input, extensionRegistry);
                }
            };
        /**
         * Shared instance with every field at its default and no presence bits set;
         * Builder.mergeFrom recognises it by identity and skips it.
         */
        private static final MessageResponse defaultInstance
            = new MessageResponse(true);

        static {
            // Required because the noInit constructor leaves the field references null.
            defaultInstance.initFields();
        }

        /**
         * Fields with unrecognised tags found while parsing are kept here, so writeTo emits them
         * again after the known fields.
         */
        private final UnknownFieldSet unknownFields;
        /**
         * Presence bits: 0x1 keyBlock, 0x2 messageBlock, 0x4 recipientHmac, 0x8 timeStamp.
         */
        private int bitField0_;
        public static final int KEY_BLOCK_FIELD_NUMBER = 1;
        private ByteString keyBlock_;
        public static final int MESSAGE_BLOCK_FIELD_NUMBER = 2;
        private ByteString messageBlock_;
        public static final int RECIPIENT_HMAC_FIELD_NUMBER = 3;
        /**
         * Holds either a String or the raw ByteString read from the wire; the two getters convert
         * lazily and cache the result.
         */
        private java.lang.Object recipientHmac_;
        public static final int TIME_STAMP_FIELD_NUMBER = 4;
        private int timeStamp_;
        /**
         * -1 means not yet computed, 0 means a required field is missing, 1 means all are present;
         * caching works because the message does not change after construction.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * -1 until getSerializedSize first runs; it is then reused by later size and writeTo
         * calls.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Used only by Builder.buildPartial, which assigns the fields and bits right after this
         * constructor returns.
         */
        private MessageResponse(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; the flag value is ignored.
         */
        private MessageResponse(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static MessageResponse getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public MessageResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads tags until end of input, storing each known field and setting its presence bit; a
         * field that appears twice keeps its last value, and any other tag goes to the
         * unknown-field set.
         */
        private MessageResponse(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry
        )
            throws InvalidProtocolBufferException {
            // Gives absent fields their default values instead of null.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of the input, which ends the loop at case 0.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // parseUnknownField returns false when it meets an end-group tag,
                            // which also ends this message.
                            if (!parseUnknownField(
                                input,
                                unknownFields,
                                extensionRegistry,
                                tag
                            )) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is (1 << 3) | 2, field 1 with length-delimited wire type; 18 and
                        // 26 follow the same rule for fields 2 and 3.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            keyBlock_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            bitField0_ |= 0x00000002;
                            messageBlock_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            bitField0_ |= 0x00000004;
                            // Stores the raw bytes without checking UTF-8; getRecipientHmac
                            // decodes them on first use.
                            recipientHmac_ = input.readBytes();
                            break;
                        }
                        // Tag 32 is (4 << 3) | 0, field 4 with varint wire type.
                        case 32: {
                            bitField0_ |= 0x00000008;
                            // The 32 unsigned bits are kept in a Java int, so values of 2^31 and
                            // above read back as negative numbers.
                            timeStamp_ = input.readUInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the partly filled message lets callers, such as Builder.mergeFrom,
                // keep the fields read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage())
                    .setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so the unfinished message attached to an
                // exception still has its unknown fields.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_MessageResponse_descriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            // Resolves the reflective accessors on first use, using the message and Builder
            // classes to look up the methods.
            return internal_static_MessageResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    MessageResponse.class,
                    Builder.class
                );
        }

        @Override
        public Parser<MessageResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean hasKeyBlock() {
            // Presence is separate from value: a timeStamp explicitly set to 0 still reports true
            // and is written.
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        @Override
        public ByteString getKeyBlock() {
            return keyBlock_;
        }

        @Override
        public boolean hasMessageBlock() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        @Override
        public ByteString getMessageBlock() {
            return messageBlock_;
        }

        @Override
        public boolean hasRecipientHmac() {
            return (bitField0_ & 0x00000004) == 0x00000004;
        }

        @Override
        public String getRecipientHmac() {
            // The field holds either a cached String or raw bytes; the bytes are decoded as UTF-8
            // and the result returned.
            Object ref = recipientHmac_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // Caches the decoded string only when the bytes are valid UTF-8; otherwise the
                // original bytes stay, so writeTo sends them back unchanged.
                if (bs.isValidUtf8()) {
                    recipientHmac_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getRecipientHmacBytes() {
            Object ref = recipientHmac_;
            if (ref instanceof String) {
                ByteString b
                    =
                    ByteString.copyFromUtf8((String) ref);
                recipientHmac_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasTimeStamp() {
            return (bitField0_ & 0x00000008) == 0x00000008;
        }

        @Override
        public int getTimeStamp() {
            return timeStamp_;
        }

        /**
         * Default values: empty byte blocks, an empty string and zero.
         */
        private void initFields() {
            keyBlock_ = ByteString.EMPTY;
            messageBlock_ = ByteString.EMPTY;
            recipientHmac_ = "";
            timeStamp_ = 0;
        }

        /**
         * Checks only the three required fields, so timeStamp may be absent; the answer is
         * memoized in memoizedIsInitialized.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasKeyBlock()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasMessageBlock()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasRecipientHmac()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
            throws IOException {
            // Called first so that memoizedSerializedSize is filled before any bytes are written.
            getSerializedSize();
            // Each field is written only if its presence bit is set, in field-number order.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, keyBlock_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, messageBlock_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getRecipientHmacBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeUInt32(4, timeStamp_);
            }
            // Unknown fields are appended after the known ones.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Returns the cached size if present; otherwise sums each present field's tag, length
            // and payload.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // For example a 16-byte keyBlock costs 1 tag byte, 1 length byte and 16 data
                // bytes, 18 in all.
                size += CodedOutputStream
                    .computeBytesSize(1, keyBlock_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                    .computeBytesSize(2, messageBlock_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                    .computeBytesSize(3, getRecipientHmacBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                    .computeUInt32Size(4, timeStamp_);
            }
            // Unknown fields count toward the size because writeTo emits them too.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Defers to the library's Java-serialization replacement for the message.
         */
        @Override
        protected Object writeReplace()
            throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Like the other parseFrom overloads, delegates to PARSER, whose library parseFrom runs
         * the parsing constructor and then throws InvalidProtocolBufferException if a required
         * field is absent.
         */
        public static MessageResponse parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MessageResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry
        )
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MessageResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MessageResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry
        )
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MessageResponse parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static MessageResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry
        )
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then that many bytes as one message, so several
         * messages can share one stream; the library returns null if the stream is already at its
         * end.
         */
        public static MessageResponse parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static MessageResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry
        )
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static MessageResponse parseFrom(CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static MessageResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry
        )
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Starts a builder holding the prototype's present fields and unknown fields.
         */
        public static Builder newBuilder(MessageResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder with a parent, which the runtime notifies through onChanged when this builder is
         * edited.
         */
        @Override
        protected Builder newBuilderForType(
            GeneratedMessage.BuilderParent parent
        ) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of MessageResponse; setters mark presence bits, and build or
         * buildPartial copy the state into a new message.
         */
        public static final class Builder
            extends GeneratedMessage.Builder<Builder>
            implements MessageResponseOrBuilder {

            /**
             * Same bit layout as the message: 0x1 keyBlock, 0x2 messageBlock, 0x4 recipientHmac,
             * 0x8 timeStamp.
             */
            private int bitField0_;
            private ByteString keyBlock_ = ByteString.EMPTY;
            private ByteString messageBlock_ = ByteString.EMPTY;
            private java.lang.Object recipientHmac_ = "";
            private int timeStamp_;

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_MessageResponse_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_MessageResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                        MessageResponse.class,
                        Builder.class
                    );
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (MessageResponse.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets every field to its default and clears all four presence bits, as well as the
             * base class's state.
             */
            @Override
            public Builder clear() {
                super.clear();
                keyBlock_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000001);
                messageBlock_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                recipientHmac_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                timeStamp_ = 0;
                bitField0_ = (bitField0_ & ~0x00000008);
                return this;
            }

            @Override
            public Builder clone() {
                // Goes through buildPartial so a builder missing required fields can still be
                // copied.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_MessageResponse_descriptor;
            }

            @Override
            public MessageResponse getDefaultInstanceForType() {
                return MessageResponse.getDefaultInstance();
            }

            @Override
            public MessageResponse build() {
                MessageResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public MessageResponse buildPartial() {
                MessageResponse result = new MessageResponse(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.keyBlock_ = keyBlock_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.messageBlock_ = messageBlock_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.recipientHmac_ = recipientHmac_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.timeStamp_ = timeStamp_;
                result.bitField0_ = to_bitField0_;
                // Lets the runtime react once a message has been built from this builder.
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof MessageResponse) {
                    return mergeFrom((MessageResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(MessageResponse other) {
                // Merging the default instance changes nothing, so it returns early by identity.
                if (other == MessageResponse.getDefaultInstance()) {
                    return this;
                }
                // Only fields present in other overwrite this builder's values; absent ones leave
                // them as they are.
                if (other.hasKeyBlock()) {
                    setKeyBlock(other.getKeyBlock());
                }
                if (other.hasMessageBlock()) {
                    setMessageBlock(other.getMessageBlock());
                }
                if (other.hasRecipientHmac()) {
                    // Copies the stored object as is, String or bytes, so no UTF-8 conversion
                    // takes place.
                    bitField0_ |= 0x00000004;
                    recipientHmac_ = other.recipientHmac_;
                    onChanged();
                }
                if (other.hasTimeStamp()) {
                    setTimeStamp(other.getTimeStamp());
                }
                // Unknown fields are merged, not replaced.
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasKeyBlock()) {
                    return false;
                }
                if (!hasMessageBlock()) {
                    return false;
                }
                if (!hasRecipientHmac()) {
                    return false;
                }
                return true;
            }

            @Override
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry
            )
                throws IOException {
                MessageResponse parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse error the fields read so far are still merged, in the finally
                    // block, before the exception is rethrown.
                    parsedMessage = (MessageResponse) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public boolean hasKeyBlock() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            @Override
            public ByteString getKeyBlock() {
                return keyBlock_;
            }

            /**
             * Null is rejected; otherwise the value is stored, its bit set and any parent builder
             * notified.
             */
            public Builder setKeyBlock(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                keyBlock_ = value;
                onChanged();
                return this;
            }

            public Builder clearKeyBlock() {
                bitField0_ = (bitField0_ & ~0x00000001);
                // Restores the default, which is an empty ByteString.
                keyBlock_ = getDefaultInstance().getKeyBlock();
                onChanged();
                return this;
            }

            @Override
            public boolean hasMessageBlock() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            @Override
            public ByteString getMessageBlock() {
                return messageBlock_;
            }

            public Builder setMessageBlock(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                messageBlock_ = value;
                onChanged();
                return this;
            }

            public Builder clearMessageBlock() {
                bitField0_ = (bitField0_ & ~0x00000002);
                messageBlock_ = getDefaultInstance().getMessageBlock();
                onChanged();
                return this;
            }

            @Override
            public boolean hasRecipientHmac() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            @Override
            public String getRecipientHmac() {
                // Decodes held bytes and caches the string even if the bytes are not valid UTF-8.
                java.lang.Object ref = recipientHmac_;
                if (!(ref instanceof String)) {
                    String s
                        = ((ByteString) ref).toStringUtf8();
                    recipientHmac_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getRecipientHmacBytes() {
                java.lang.Object ref = recipientHmac_;
                if (ref instanceof String) {
                    ByteString b
                        =
                        ByteString.copyFromUtf8((String) ref);
                    recipientHmac_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Null is rejected; the string is stored and encoded only when the bytes are needed.
             */
            public Builder setRecipientHmac(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                recipientHmac_ = value;
                onChanged();
                return this;
            }

            public Builder clearRecipientHmac() {
                bitField0_ = (bitField0_ & ~0x00000004);
                recipientHmac_ = getDefaultInstance().getRecipientHmac();
                onChanged();
                return this;
            }

            /**
             * Stores the bytes as given and marks the field present; no UTF-8 check is done here.
             */
            public Builder setRecipientHmacBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                recipientHmac_ = value;
                onChanged();
                return this;
            }

            @Override
            public boolean hasTimeStamp() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            @Override
            public int getTimeStamp() {
                return timeStamp_;
            }

            /**
             * Any int is accepted, and even 0 marks the field present, so it is serialized.
             */
            public Builder setTimeStamp(int value) {
                bitField0_ |= 0x00000008;
                timeStamp_ = value;
                onChanged();
                return this;
            }

            /**
             * Unmarks timeStamp and sets it back to 0, so writeTo omits it.
             */
            public Builder clearTimeStamp() {
                bitField0_ = (bitField0_ & ~0x00000008);
                timeStamp_ = 0;
                onChanged();
                return this;
            }
        }
    }

    /**
     * Read-only view shared by MessageResponse and its Builder, so code can read the fields
     * without knowing which one it holds.
     */
    public interface MessageResponseOrBuilder
        extends MessageOrBuilder {

        boolean hasKeyBlock();

        ByteString getKeyBlock();

        boolean hasMessageBlock();

        ByteString getMessageBlock();

        boolean hasRecipientHmac();

        String getRecipientHmac();

        ByteString getRecipientHmacBytes();

        boolean hasTimeStamp();

        int getTimeStamp();
    }
}
