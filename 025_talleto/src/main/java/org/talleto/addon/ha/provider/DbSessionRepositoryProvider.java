/*
 * Builds a Spring Session repository that keeps UI sessions in the UI_SESSION table. It uses the
 * JdbcHelper bean's data source and the transaction manager bean named
 * artifactoryTransactionManager. Attribute values pass through a conversion service with two inner
 * converters. On write an object is Java-serialized, Base64-encoded and, unless its class carries
 * SessionIgnoreEncrypt, run through encryptIfNeeded. On read the bytes go through decryptIfNeeded
 * and Base64 decoding before Java deserialization. Both converters fetch the encryption wrapper
 * from the application context on every call, so that context must be available whenever a session
 * is saved or loaded.
 */
package org.talleto.addon.ha.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.util.SessionIgnoreEncrypt;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.storage.JdbcHelper;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.serializer.DefaultDeserializer;
import org.springframework.core.serializer.DefaultSerializer;
import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.core.serializer.support.SerializationFailedException;
import org.springframework.session.ExpiringSession;
import org.springframework.session.SessionRepository;
import org.springframework.session.jdbc.JdbcOperationsSessionRepository;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public class DbSessionRepositoryProvider implements SessionRepositoryProvider {
    private static final String TABLE_NAME = "UI_SESSION";

    @Override
    public SessionRepository<? extends ExpiringSession> createSessionRepository(int sessionDuration) {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        AbstractPlatformTransactionManager txManager = artifactoryContext.beanForType("artifactoryTransactionManager",
                AbstractPlatformTransactionManager.class);
        JdbcHelper jdbcHelper = artifactoryContext.beanForType(JdbcHelper.class);
        JdbcOperationsSessionRepository jdbcOperationsSessionRepository =
                new JdbcOperationsSessionRepository(jdbcHelper.getDataSource(), txManager);
        jdbcOperationsSessionRepository.setDefaultMaxInactiveInterval(sessionDuration);
        jdbcOperationsSessionRepository.setConversionService(createConversionService());
        jdbcOperationsSessionRepository.setTableName(TABLE_NAME);
        return jdbcOperationsSessionRepository;
    }

    /**
     * Conversion service using our custom serializer/deserializer
     */
    private GenericConversionService createConversionService() {
        // Registers only the Object-to-byte[] and byte[]-to-Object pairs, which route attribute
        // values through the two converters below in each direction.
        GenericConversionService converter = new GenericConversionService();
        converter.addConverter(Object.class, byte[].class, new ArtifactorySerializingConverter());
        converter.addConverter(byte[].class, Object.class, new ArtifactoryDeserializingConverter());

        return converter;
    }

    private EncryptionWrapper getEncryptionWrapper() {
        return ContextHelper.get().getArtifactoryHome().getArtifactoryEncryptionWrapper();
    }

    /**
     * Serializes to Base64, encrypted unless the class is annotated with {@link SessionIgnoreEncrypt}
     */
    class ArtifactorySerializingConverter implements Converter<Object, byte[]> {
        private final Serializer<Object> serializer = new DefaultSerializer();

        @Override
        public byte[] convert(Object source) {
            // 256 is only the starting buffer size; the stream grows as needed.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(256);
            try {
                // Fetched before serializing, so a missing context fails the conversion even for
                // classes that skip encryption.
                EncryptionWrapper encryptionWrapper = getEncryptionWrapper();
                this.serializer.serialize(source, byteStream);
                // Annotated classes are stored as raw Base64 bytes. Others are turned into a
                // string, passed to encryptIfNeeded, and converted back with getBytes using the
                // platform default charset.
                if (source.getClass().isAnnotationPresent(SessionIgnoreEncrypt.class)) {
                    return Base64.getEncoder().encode(byteStream.toByteArray());
                } else {
                    return encryptionWrapper.encryptIfNeeded(IOUtils.toString(
                            Base64.getEncoder().encode(byteStream.toByteArray()),
                            "UTF-8")).getBytes();
                }
            } catch (Throwable ex) {
                // Any failure, Errors included, is wrapped in SerializationFailedException naming
                // the serializer class.
                throw new SerializationFailedException("Failed to serialize object using " + this.serializer.getClass().getSimpleName(), ex);
            }
        }
    }

    /**
     * Decrypts if needed, decodes the Base64 payload and deserializes it
     */
    class ArtifactoryDeserializingConverter implements Converter<byte[], Object> {

        private final Deserializer<Object> deserializer = new DefaultDeserializer();

        @Override
        public Object convert(byte[] source) {
            EncryptionWrapper encryptionWrapper = getEncryptionWrapper();
            ByteArrayInputStream byteStream = null;

            try {
                // Reverse of the write path: stored bytes are read as UTF-8 text and handed to
                // decryptIfNeeded. The resulting string is Base64-decoded back to the serialized
                // form.
                String in = IOUtils.toString(source, StandardCharsets.UTF_8.toString());
                byte[] bytes = Base64.getDecoder().decode(
                        encryptionWrapper.decryptIfNeeded(in).getDecryptedData().getBytes(StandardCharsets.UTF_8));
                byteStream = new ByteArrayInputStream(bytes);
                return this.deserializer.deserialize(byteStream);
            } catch (Throwable ex) {
                // Decryption, Base64 and deserialization failures all surface as this one
                // exception type.
                throw new SerializationFailedException("Failed to deserialize payload. " +
                        "Is the byte array a result of corresponding serialization for " +
                        this.deserializer.getClass().getSimpleName() + "?", ex);
            } finally {
                // byteStream is still null when an earlier step fails, and closeQuietly accepts
                // null.
                IOUtils.closeQuietly(byteStream);
            }
        }
    }
}
