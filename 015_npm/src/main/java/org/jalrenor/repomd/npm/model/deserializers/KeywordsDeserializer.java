/*
 * Reads a package.json keywords value, either a comma-separated string or an array, and turns it
 * into a JSON array of stripped, non-blank strings. deserialize parses the raw tree and hands it
 * to formatKeywords, which picks the string path or the array path and converts the resulting list
 * back to a node. Parse failures and node types that are neither text, object nor array surface as
 * InvalidPackageAttributeException, while an object value is logged and becomes null.
 */
package org.jalrenor.repomd.npm.model.deserializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.TextNode;
import org.jalrenor.repomd.npm.model.exceptions.InvalidPackageAttributeException;
import org.jalrenor.repomd.util.InternalStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordsDeserializer extends StdDeserializer<JsonNode> {

  /**
   * Used only to turn the cleaned list of strings back into an array node.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  private static final Logger log = LoggerFactory.getLogger(KeywordsDeserializer.class);

  public KeywordsDeserializer() {
    super(JsonNode.class);
  }

  @Override
  public JsonNode deserialize(JsonParser jsonParser,
                              DeserializationContext deserializationContext) throws IOException {
    try {
      return formatKeywords(jsonParser.readValueAsTree());
    } catch (IOException | ClassCastException e) {
      // A ClassCastException reaches here when formatKeywords casts a node that is neither text
      // nor object, such as a number, to ArrayNode; both failure kinds end in the same message.
      throw new InvalidPackageAttributeException("Invalid package.json format. The keywords field cannot be parsed.");
    }
  }

  private JsonNode formatKeywords(JsonNode keywords) {
    if (keywords.isObject()) {
      log.error(
          "Keywords could not deserialize since the provided format was invalid, expected: ArrayNode/TextNode got " +
              "ObjectNode");
      // An object value does not throw; the caller receives null and only the log records the
      // problem.
      return null;
    }
    List<String> lstKeywords = keywords.isTextual() ? formatTextNode((TextNode) keywords) :
        formatArrayNode((ArrayNode) keywords);
    return mapper.valueToTree(lstKeywords);
  }

  private List<String> formatTextNode(TextNode keywords) {
    List<String> fixedWords = new ArrayList<>();
    // Example: "a, b,,c" splits into "a", " b", "", "c"; non-printable removal and stripping turn
    // " b" into "b", and the empty piece is dropped, giving ["a","b","c"].
    String[] words = keywords.asText().split(",");
    for (String word : words) {
      String fixed = StringUtils.strip(InternalStringUtils.removeNonPrintableCharacters(word));
      if (StringUtils.isNotBlank(fixed)) {
        fixedWords.add(fixed);
      }
    }
    return fixedWords;
  }

  private List<String> formatArrayNode(ArrayNode keywords) {
    List<String> fixedWords = new ArrayList<>();
    Iterator<JsonNode> keywordsIter = keywords.getElements();
    while (keywordsIter.hasNext()) {
      // Each element is read with asText, so non-text elements are cleaned in their text form;
      // elements that end up blank after stripping are skipped, not kept as empty strings.
      String fixed = StringUtils.strip(InternalStringUtils.removeNonPrintableCharacters(keywordsIter.next().asText()));
      if (StringUtils.isNotBlank(fixed)) {
        fixedWords.add(fixed);
      }
    }
    return fixedWords;
  }

}
