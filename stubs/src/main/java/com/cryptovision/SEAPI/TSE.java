/*
 * Stand-in for the TSE vendor's library, which is not to be had here (see README): a TSE kept in
 * memory that signs with an EC P-256 key pair stored in the directory of the settings key "path".
 * Only the members that the project's connectors call.
 */
package com.cryptovision.SEAPI;

import com.cryptovision.SEAPI.exceptions.SEException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class TSE {

    public enum LCS { unknown, notInitialized, noTime, active, deactivated, disabled }

    public enum AuthenticationResult { ok, failed }

    public static class AuthenticateUserResult {
        public final AuthenticationResult authenticationResult;

        AuthenticateUserResult(AuthenticationResult authenticationResult) {
            this.authenticationResult = authenticationResult;
        }
    }

    public static class UpdateTransactionResult {
        public long logTime;
        public byte[] serialNumber;
        public long signatureCounter;
        public byte[] signatureValue;
    }

    public static class FinishTransactionResult extends UpdateTransactionResult {
    }

    public static class StartTransactionResult extends UpdateTransactionResult {
        public long transactionNumber;
    }

    /** A stored log record: what the export filters on, and its line. */
    private static class LogRecord {
        final String clientId;
        final long transactionNumber;
        final long logTime;
        final String line;

        LogRecord(String clientId, long transactionNumber, long logTime, String line) {
            this.clientId = clientId;
            this.transactionNumber = transactionNumber;
            this.logTime = logTime;
            this.line = line;
        }
    }

    private static final String SIGNATURE_ALGORITHM_OID = "0.4.0.127.0.7.1.1.4.1.3";
    private static final long TOTAL_LOG_MEMORY = 1L << 30;
    private static final Map<String, TSE> devices = new HashMap<>();

    private final PrivateKey privateKey;
    private final byte[] publicKey;
    private final byte[] serialNumber;
    private final long certificateExpirationDate;

    private boolean open = true;
    private LCS state = LCS.notInitialized;
    private final Map<String, byte[]> pins = new HashMap<>();
    private final Set<String> loggedIn = new HashSet<>();
    private final Map<String, byte[]> clients = new LinkedHashMap<>();
    private final Set<Long> openTransactions = new TreeSet<>();
    private final List<LogRecord> log = new ArrayList<>();
    private long transactionCounter;
    private long signatureCounter;
    private long time;

    /**
     * Opens the TSE whose storage is the directory in the settings key "path"; the same directory
     * gives the same TSE, reopened if it was closed.
     */
    public static synchronized TSE getInstance(String settingsFile) throws IOException, SEException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(settingsFile)) {
            settings.load(reader);
        }
        File dir = new File(settings.getProperty("path", ""));
        if (dir.getPath().isEmpty() || !(dir.isDirectory() || dir.mkdirs())) {
            throw new SEException("No usable TSE storage in path: " + dir);
        }
        String key = dir.getCanonicalPath();
        TSE tse = devices.get(key);
        if (tse == null) {
            tse = new TSE(dir);
            devices.put(key, tse);
        }
        tse.open = true;
        return tse;
    }

    private TSE(File dir) throws IOException, SEException {
        File privateFile = new File(dir, "tse_private.key");
        File publicFile = new File(dir, "tse_public.key");
        try {
            if (!privateFile.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(publicFile.toPath(), pair.getPublic().getEncoded());
            }
            privateKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath())));
            publicKey = Files.readAllBytes(publicFile.toPath());
            serialNumber = MessageDigest.getInstance("SHA-256").digest(publicKey);
        } catch (GeneralSecurityException ex) {
            throw new SEException("Cannot load the TSE key", ex);
        }
        certificateExpirationDate = privateFile.lastModified() / 1000 + 8L * 365 * 24 * 3600;
    }

    private void checkOpen() throws SEException {
        if (!open) {
            throw new SEException("Transport layer is closed");
        }
    }

    private void check(boolean condition, String message) throws SEException {
        checkOpen();
        if (!condition) {
            throw new SEException(message + " (state " + state + ")");
        }
    }

    private void checkUser(String user) throws SEException {
        check(state != LCS.disabled, "TSE is disabled");
        check(loggedIn.contains(user), user + " is not logged in");
    }

    public static String getApiVersionString() {
        return "TSE stand-in API 1.0";
    }

    public String getImplementationVersionString() {
        return "TSE stand-in 1.0";
    }

    public synchronized LCS getLifeCycleState() throws SEException {
        checkOpen();
        return state;
    }

    public synchronized boolean[] getPinStatus() throws SEException {
        checkOpen();
        boolean unset = pins.isEmpty();
        return new boolean[]{unset, unset, unset, unset};
    }

    public synchronized void initializePinValues(byte[] adminPin, byte[] adminPuk, byte[] timeAdminPin,
            byte[] timeAdminPuk) throws SEException {
        check(state == LCS.notInitialized && pins.isEmpty(), "PINs are already set");
        pins.put("Admin", adminPin.clone());
        pins.put("TimeAdmin", timeAdminPin.clone());
    }

    public synchronized AuthenticateUserResult authenticateUser(String user, byte[] pin) throws SEException {
        check(state != LCS.disabled, "TSE is disabled");
        byte[] stored = pins.get(user);
        if (stored == null || !MessageDigest.isEqual(stored, pin)) {
            return new AuthenticateUserResult(AuthenticationResult.failed);
        }
        loggedIn.add(user);
        return new AuthenticateUserResult(AuthenticationResult.ok);
    }

    public synchronized void logOut(String user) throws SEException {
        check(loggedIn.remove(user), user + " is not logged in");
    }

    public synchronized void initialize() throws SEException {
        checkUser("Admin");
        check(state == LCS.notInitialized, "TSE is already initialized");
        state = LCS.noTime;
    }

    public synchronized void updateTime(long unixTime) throws SEException {
        checkUser("TimeAdmin");
        check(state == LCS.noTime || state == LCS.active, "Time cannot be set");
        time = unixTime;
        state = LCS.active;
    }

    public long getTimeSyncInterval() {
        return 300;
    }

    public synchronized void deactivateTSE() throws SEException {
        checkUser("Admin");
        check(state == LCS.active, "TSE is not active");
        state = LCS.deactivated;
    }

    public synchronized void activateTSE() throws SEException {
        checkUser("Admin");
        check(state == LCS.deactivated, "TSE is not deactivated");
        state = LCS.active;
    }

    public synchronized void disableSecureElement() throws SEException {
        checkUser("Admin");
        state = LCS.disabled;
        loggedIn.clear();
    }

    public synchronized void close() throws IOException, SEException {
        checkOpen();
        open = false;
        loggedIn.clear();
    }

    public synchronized byte[] exportSerialNumbers() throws SEException {
        checkOpen();
        return der(new DERSequence(new DEROctetString(serialNumber)));
    }

    public synchronized byte[] exportPublicKey(byte[] serial) throws SEException {
        checkSerial(serial);
        return publicKey.clone();
    }

    private void checkSerial(byte[] serial) throws SEException {
        check(MessageDigest.isEqual(serialNumber, serial), "Unknown serial number");
    }

    /**
     * Registers clientId for the key with this serial number; an empty serial removes it.
     */
    public synchronized void mapERStoKey(String clientId, byte[] serial) throws SEException {
        checkUser("Admin");
        if (serial.length == 0) {
            check(clients.remove(clientId) != null, "Unknown client " + clientId);
        } else {
            checkSerial(serial);
            clients.put(clientId, serial.clone());
        }
    }

    public synchronized byte[] getERSMappings() throws SEException {
        checkOpen();
        ASN1EncodableVector mappings = new ASN1EncodableVector();
        for (Map.Entry<String, byte[]> client : clients.entrySet()) {
            mappings.add(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                new DERUTF8String(client.getKey()), new DEROctetString(client.getValue())}));
        }
        return der(new DERSequence(mappings));
    }

    public synchronized byte[] getSignatureAlgorithm() throws SEException {
        checkOpen();
        return der(new DERSequence(new ASN1ObjectIdentifier(SIGNATURE_ALGORITHM_OID)));
    }

    private static byte[] der(DERSequence sequence) throws SEException {
        try {
            return sequence.getEncoded();
        } catch (IOException ex) {
            throw new SEException("Cannot encode", ex);
        }
    }

    public synchronized StartTransactionResult startTransaction(String clientId, byte[] processData,
            String processType, byte[] additionalData) throws SEException {
        checkClient(clientId);
        long transactionNumber = ++transactionCounter;
        openTransactions.add(transactionNumber);
        StartTransactionResult result = sign(new StartTransactionResult(), "start", clientId, transactionNumber,
                processType, processData);
        result.transactionNumber = transactionNumber;
        return result;
    }

    public synchronized UpdateTransactionResult updateTransaction(String clientId, long transactionNumber,
            byte[] processData, String processType) throws SEException {
        checkTransaction(clientId, transactionNumber);
        return sign(new UpdateTransactionResult(), "update", clientId, transactionNumber, processType, processData);
    }

    public synchronized FinishTransactionResult finishTransaction(String clientId, long transactionNumber,
            byte[] processData, String processType, byte[] additionalData) throws SEException {
        checkTransaction(clientId, transactionNumber);
        openTransactions.remove(transactionNumber);
        return sign(new FinishTransactionResult(), "finish", clientId, transactionNumber, processType, processData);
    }

    private void checkClient(String clientId) throws SEException {
        check(state == LCS.active, "TSE is not active");
        check(clients.containsKey(clientId), "Client " + clientId + " is not registered");
    }

    private void checkTransaction(String clientId, long transactionNumber) throws SEException {
        checkClient(clientId);
        check(openTransactions.contains(transactionNumber), "Unknown transaction " + transactionNumber);
    }

    /**
     * Signs the signature counter, the log time, the process type and the process data, and
     * stores the log record.
     */
    private <T extends UpdateTransactionResult> T sign(T result, String operation, String clientId,
            long transactionNumber, String processType, byte[] processData) throws SEException {
        long logTime = Math.max(time, System.currentTimeMillis() / 1000);
        try {
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(signed);
            out.writeLong(signatureCounter + 1);
            out.writeLong(logTime);
            out.writeUTF(processType);
            out.write(processData);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(signed.toByteArray());
            result.signatureValue = signature.sign();
        } catch (IOException | GeneralSecurityException ex) {
            throw new SEException("Signing failed", ex);
        }
        result.signatureCounter = ++signatureCounter;
        result.logTime = logTime;
        result.serialNumber = serialNumber.clone();
        log.add(new LogRecord(clientId, transactionNumber, logTime, String.join(";", clientId,
                Long.toString(transactionNumber), Long.toString(signatureCounter), Long.toString(logTime), operation,
                processType, java.util.Base64.getEncoder().encodeToString(result.signatureValue))));
        return result;
    }

    /**
     * Writes the log records that match every filter that is not null, one line a record.
     */
    public synchronized void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
            Long endTransactionNumber, Long startDate, Long endDate, Long maximumNumberRecords,
            OutputStream stream) throws SEException, IOException {
        check(state != LCS.disabled, "TSE is disabled");
        long written = 0;
        for (LogRecord record : log) {
            long number = record.transactionNumber;
            if ((clientId != null && !clientId.equals(record.clientId))
                    || (transactionNumber != null && number != transactionNumber)
                    || (startTransactionNumber != null && number < startTransactionNumber)
                    || (endTransactionNumber != null && number > endTransactionNumber)
                    || (startDate != null && record.logTime < startDate)
                    || (endDate != null && record.logTime > endDate)) {
                continue;
            }
            if (maximumNumberRecords != null && written == maximumNumberRecords) {
                break;
            }
            stream.write((record.line + "\n").getBytes(StandardCharsets.UTF_8));
            written++;
        }
    }

    public synchronized void deleteStoredData() throws SEException {
        checkUser("Admin");
        log.clear();
    }

    public synchronized int getWearIndicator() throws SEException {
        checkOpen();
        return 0;
    }

    public synchronized long getTotalLogMemory() throws SEException {
        checkOpen();
        return TOTAL_LOG_MEMORY;
    }

    public synchronized long getAvailableLogMemory() throws SEException {
        checkOpen();
        return TOTAL_LOG_MEMORY - 256L * log.size();
    }

    public synchronized long getCertificateExpirationDate(byte[] serial) throws SEException {
        checkSerial(serial);
        return certificateExpirationDate;
    }

    public synchronized long getCurrentNumberOfClients() throws SEException {
        checkOpen();
        return clients.size();
    }

    public synchronized long getCurrentNumberOfTransactions() throws SEException {
        checkOpen();
        return openTransactions.size();
    }

    public long getMaxNumberOfClients() throws SEException {
        checkOpen();
        return 100;
    }

    public long getMaxNumberOfTransactions() throws SEException {
        checkOpen();
        return 500;
    }

    public synchronized long[] getOpenTransactions() throws SEException {
        checkOpen();
        return openTransactions.stream().mapToLong(Long::longValue).toArray();
    }

    public synchronized long getSignatureCounter(byte[] serial) throws SEException {
        checkSerial(serial);
        return signatureCounter;
    }

    public synchronized long getTransactionCounter() throws SEException {
        checkOpen();
        return transactionCounter;
    }
}
