// Stand-in for the server core: the streams of running distributions by writer id, and the JSON lines that end them
// (success: status, message, file_size; error: errors [status, message], file_transaction_id).
package org.talleto.addon.common.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.stereotype.Service;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.StatusEntry;

@Service
public class ArtifactDistributionStatusWriterService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, WriterWrapper> writers = new ConcurrentHashMap<>();

    public WriterWrapper createAndAddWriter(OutputStream outputStream) {
        WriterWrapper writer = new WriterWrapper(outputStream);
        writers.put(writer.getId(), writer);
        return writer;
    }

    public void removeWriter(WriterWrapper writer) {
        writers.remove(writer.getId());
    }

    public String generateSuccessResponse(BasicStatusHolder status, Long fileSize) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", status.getStatusCode());
        response.put("message", status.getStatusMsg());
        response.put("file_size", fileSize);
        return MAPPER.writeValueAsString(response);
    }

    public String generateErrorResponse(BasicStatusHolder status, String fileTransactionId) throws IOException {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (StatusEntry error : status.getErrors()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("status", error.getStatusCode());
            entry.put("message", error.getMessage());
            errors.add(entry);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("errors", errors);
        response.put("file_transaction_id", fileTransactionId);
        return MAPPER.writeValueAsString(response);
    }
}
