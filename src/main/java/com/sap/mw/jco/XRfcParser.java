package com.sap.mw.jco;

import com.sap.mw.jco.util.Codecs;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.jco.util.ObjectList;
import com.sap.mw.jco.util.Utf8ByteToCharConverter;

public final class XRfcParser
{
  static private final int READ_BUFFER_SIZE = 0x4000;
 
  static private final int  STATE_INITIAL               = 0; // between parameters: whitespace expected
  static private final int  STATE_READING_TAG           = 1; // "'<' read"
  static private final int  STATE_ENDTAG                = 2; // "'</' read"                   
  static private final int  STATE_FINISHING_ENDTAG      = 3;
  static private final int  STATE_READING_TAGNAME       = 4; // "'<a' read"
  static private final int  STATE_RESUMABLE_READING_TAGNAME   = 5;
  static private final int  STATE_FINISHING_BEGIN_OR_EMPTYTAG = 6;
  static private final int  STATE_EMPTYTAG              = 7; // "'<ab/' read", empty tag
  static private final int  STATE_READING_VALUE         = 8; // "'<ab>v' read", characters until '<' read 
  static private final int  STATE_RESUMABLE_READING_VALUE     = 9;
  static private final int  STATE_EXPECTING_VALUE_ENDTAG      = 10; // "'<ab>value</' read"
  static private final int  STATE_FINISHING_VALUE_ENDTAG      = 11;
  
  char[] buffer;                                 // filled from the data provided via setBytes()
  FastStringBuffer tagBuffer;                    // used if a tag needs unescaping and spans multiple buffer fills
  FastStringBuffer valueBuffer;                  // used if a value spans multiple buffer fills
  FastStringBuffer tokenBuffer;                  // holds a value after its character references were unescaped
  int fieldIndex;                                // current field of current record in recordStack to store the used value into
  String fieldName;                              // name of the current tag
  String parameterName;                          // parameter currently being parsed, only used in error situations
  int currentState;                              // one of the above state constants
  int hierarchyLevel;                            // 0: outside of XRFC XML, 1-n: inside record/table 1-n 
  int tokenOffset;                               // start position of current token in buffer, set to zero if buffer was reset or not in token 
  int tagNameEnd;                                // position just after last tag name character
  int readPosition;                              // where we are in buffer
  int maxFilledPosition;                         // buffer end, exclusive
  int[] tableNestLevels;                         // row nesting depth for each open table level
  /**
   * Index of the innermost open table in tableNestLevels; slot 0 serves a root table.
   */
  int currentTableNestLevelIndex;
  boolean needsUnescaping;                       // set if "_-" or "&#" was seen in a token
  boolean expectRowTag;                          // set in a table until the first records row has been seen
  boolean closedNestedRowTag;
  JCO.Record rootRecord;
  ObjectList recordStack;                        // records currently open
  byte[] conversionBuffer;                       // bytes not yet converted are kept here for the next conversion
  int conversionBufferEnd;
  Utf8ByteToCharConverter byteToCharConverter;
  
  
  protected XRfcParser(JCO.Record rootRecord)
  {
    this.rootRecord = rootRecord;
    // Parsed values are written into an emptied record, and table rows are appended to it.
    this.rootRecord.clear();
    buffer = new char[READ_BUFFER_SIZE];
    tagBuffer = new FastStringBuffer(32);
    valueBuffer = new FastStringBuffer();
    tokenBuffer = new FastStringBuffer();
    currentState = STATE_INITIAL;
    hierarchyLevel = 0;
    tokenOffset = 0;
    tagNameEnd = 0;
    readPosition = 0;
    expectRowTag = false;
    closedNestedRowTag = false;
    recordStack = new ObjectList(16);
    tableNestLevels = new int[16];
    currentTableNestLevelIndex = 0;
    conversionBufferEnd = 0;
    byteToCharConverter = new Utf8ByteToCharConverter();
  }
  
  /**
   * Consumes buffer from readPosition up to maxFilledPosition as a state machine. The state
   * survives between fills, so a tag or a value may span several setBytes() calls.
   */
  void parse()
  {
    char currentChar;
    while (readPosition < maxFilledPosition) {
      switch (currentState) {
      
      case STATE_INITIAL:
        // Between tags only whitespace and the control characters 0x1C to 0x1F are allowed; any
        // other text fails.
        switch (buffer[readPosition]) {
        case 0xA:
        case 0xD:
        case 0xB:
        case 0xC:
        case ' ':
        case '\t':
        case 0x1c:
        case 0x1d:
        case 0x1e:
        case 0x1f:
          readPosition++;
          break;
        case '<':
          currentState = STATE_READING_TAG;
          tagBuffer.reset();
          readPosition++;
          // The tag name starts right after '<'.
          tokenOffset = readPosition;
          break;
        default:
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": Expecting a tag to begin with '<' instead of '")
                                    .append(buffer[readPosition]) .append("', in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
        }
        break;
        
      case STATE_READING_TAG:
        switch (buffer[readPosition]) {
        case '/':  // begin of end tag
          currentState = STATE_ENDTAG;
          readPosition++;
          break;
        default:
          // readPosition is not advanced, so the same character is read again as the first
          // character of the tag name.
          currentState = STATE_READING_TAGNAME;
        }
        break;
      
      case STATE_ENDTAG:
        switch (buffer[readPosition]) {
        case '>':  // empty tag name
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": A tag name cannot be empty, found '</>' in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
        default:
          currentState = STATE_FINISHING_ENDTAG;
          readPosition++;
        }
        break;
        
      case STATE_FINISHING_ENDTAG:
      // End tag names are skipped up to '>'; see processEndTag().
      case STATE_FINISHING_VALUE_ENDTAG:
        switch (buffer[readPosition]) {
        case '>':
          readPosition++;
          processEndTag();
          currentState = STATE_INITIAL;
          break;
        default:
          readPosition++;
        }
        break;
        
      case STATE_READING_TAGNAME:
        switch (buffer[readPosition]) {
        case 0xA:
        case 0xD:
        case 0xB:
        case 0xC:
        case ' ':
        case '\t':
        case 0x1c:
        case 0x1d:
        case 0x1e:
        case 0x1f:
          // Whitespace right after '<' would leave an empty name.
          if (readPosition-tokenOffset == 0) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": A tag name cannot start with '")
                                    .append(buffer[readPosition]) .append("', in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
          }
          // the tag name ends here, attributes may follow
          tagNameEnd = readPosition;
          // Characters up to '>' or '/' are skipped, so attributes are not evaluated.
          currentState = STATE_FINISHING_BEGIN_OR_EMPTYTAG;
          readPosition++;
          break;
          
        case '/':  // empty tag
          // An empty tag never reaches processBeginTag(), so it opens no level and leaves its
          // field unchanged.
          currentState = STATE_EMPTYTAG;
          readPosition++;
          break;
          
        case '>':
          if (readPosition-tokenOffset == 0) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": A tag name cannot be empty, found '<>' in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
          }
          tagNameEnd = readPosition;
          readPosition++;
          processBeginTag();
          break;
          
        case '"':  // illegal within a tag name
        case '&':
        case '\'':
        case '<':
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                  new FastStringBuffer()
                                  .append("Parameter " + parameterName + ": A tag name cannot contain '")
                                  .append(buffer[readPosition]) .append("', in \"")
                                  .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                  .append('"')
                                  .toString());
        
        // "_-" starts an escape, which is decoded later by unescape(). A '_' at the very end of
        // the fill sets the flag too, since the '-' may arrive in the next fill; unescape() copies
        // a lone '_' unchanged.
        case '_':
          readPosition++;
          if (readPosition < maxFilledPosition) {
            currentChar = buffer[readPosition];
            if (currentChar == '-') {
              readPosition++;
              needsUnescaping = true;
            }
            break;
          } // "_" is last char in buffer, "-" just comes next fillup -> treat as needing unescaping
          needsUnescaping = true;
          break;
          
        default:  // another tag name character
          readPosition++;
        }
        break;
        
      case STATE_RESUMABLE_READING_TAGNAME:
        switch (buffer[readPosition]) {
        case 0xA:
        case 0xD:
        case 0xB:
        case 0xC:
        case ' ':
        case '\t':
        case 0x1c:
        case 0x1d:
        case 0x1e:
        case 0x1f:
          // After a fill break the start of the name may already be in tagBuffer, so the name is
          // empty only if both parts are empty.
          if (readPosition-tokenOffset == 0  &&  tagBuffer.length() == 0) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": A tag name cannot start with '")
                                    .append(buffer[readPosition]) .append("', in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
          }
          // the tag name ends here, attributes may follow
          tagNameEnd = readPosition; 
          currentState = STATE_FINISHING_BEGIN_OR_EMPTYTAG;
          readPosition++;
          break;
          
        case '/':  // empty tag
          currentState = STATE_EMPTYTAG;
          // The name of an empty tag is dropped.
          tagBuffer.reset();
          readPosition++;
          break;
          
        case '>':
          if (readPosition-tokenOffset == 0  &&  tagBuffer.length() == 0) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                    new FastStringBuffer()
                                    .append("Parameter " + parameterName + ": A tag name cannot be empty, found '<>' in \"")
                                    .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                    .append('"')
                                    .toString());
          }
          tagNameEnd = readPosition;                                                                                                      
          readPosition++;
          processBeginTag();
          break;
          
        case '"':  // illegal within a tag name
        case '&':
        case '\'':
        case '<':
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                  new FastStringBuffer()
                                  .append("Parameter " + parameterName + ": A tag name cannot contain '")
                                  .append(buffer[readPosition]) .append("', in \"")
                                  .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                  .append('"')
                                  .toString());
        
        case '_':
          readPosition++;
          if (readPosition < maxFilledPosition) {
            currentChar = buffer[readPosition];
            if (currentChar == '-') {
              readPosition++;
              needsUnescaping = true;
            }
            break;
          } // "_" is last char in buffer, "-" just comes next fillup -> treat as needing unescaping
          needsUnescaping = true;
          break;
            
        default:  // another tag name character
          readPosition++;
        }
        break;
        
      case STATE_EMPTYTAG:
        switch (buffer[readPosition]) {
        case '>':
          currentState = STATE_INITIAL;
          readPosition++;
          break;
        default:
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                  new FastStringBuffer()
                                  .append("Parameter " + parameterName + ": Found something between '/' and '>' in empty tag in \"")
                                  .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                  .append('"')
                                  .toString());
        }
        break;
        
      case STATE_FINISHING_BEGIN_OR_EMPTYTAG:
        switch (buffer[readPosition]) {
        case '>':
          readPosition++;
          processBeginTag();
          break;
        case '/':
          currentState = STATE_EMPTYTAG;
          readPosition++;
          break;
        default:
          readPosition++;
        }
        break;
        
      case STATE_READING_VALUE:
      case STATE_RESUMABLE_READING_VALUE:
        switch (buffer[readPosition]) {
        case '<':
          storeValue();
          currentState = STATE_EXPECTING_VALUE_ENDTAG;
          readPosition++;
          break;
        // Only "&#" needs decoding; any other '&' is kept as it is.
        case '&':
          readPosition++;
          if (readPosition < maxFilledPosition) {
            currentChar = buffer[readPosition];
            if (currentChar == '#') {
              readPosition++;
              needsUnescaping = true;
            }
            break;
          } // "&" is last char in buffer, "#" may come with the next fillup -> treat as needing unescaping
          needsUnescaping = true;
          break;
        default:
          readPosition++;
        }
        break;
        
      case STATE_EXPECTING_VALUE_ENDTAG:
        switch (buffer[readPosition]) {
        case '/':
          currentState = STATE_FINISHING_VALUE_ENDTAG;
          readPosition++;
          break;
        default:
          throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                  new FastStringBuffer()
                                  .append("Parameter " + parameterName + ": After a value an end tag must follow. That did not happen in \"")
                                  .append(new String(buffer,Math.max(0, readPosition-10), Math.min(10,readPosition)+Math.min(maxFilledPosition-readPosition, 10)))
                                  .append('"')
                                  .toString());
        }
        break;
        
      default:  // should never happen
        throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                                  new FastStringBuffer()
                                  .append("Parameter " + parameterName + ": Invalid state ")
                                  .append(Integer.toString(currentState))
                                  .append(" in XRfcParser when processing parameter " + parameterName)
                                  .toString());
      }
    }
    // When a fill runs out inside the XRFC hierarchy or inside a tag, the unfinished token is moved
    // out of buffer, because the next fill overwrites buffer from index 0. tokenOffset and
    // tagNameEnd are then set to 0, since the rest of the token starts at the beginning of the next
    // fill.
    if (hierarchyLevel != 0 || currentState != STATE_INITIAL) {
      // A buffer was consumed completely and a state may be in progress -> may have to collect data to tagBuffer or token
      switch (currentState) {
      
      case STATE_READING_TAGNAME:
        currentState = STATE_RESUMABLE_READING_TAGNAME;
        // no break here
        
      case STATE_RESUMABLE_READING_TAGNAME:
        tagBuffer.append(buffer, tokenOffset, maxFilledPosition-tokenOffset);
        tokenOffset = 0;
        tagNameEnd = 0;
        break;

      case STATE_FINISHING_BEGIN_OR_EMPTYTAG:  // tag name end was already found
        if (needsUnescaping) {
          if (tagBuffer.length() > 0) {
            // The first part of the name is in tagBuffer and the rest is in buffer. They are
            // joined before unescaping so that an escape split across fills, such as "_" then "-",
            // is still decoded.
            char[] tempBuffer = new char[tagBuffer.length() + tagNameEnd-tokenOffset];
            System.arraycopy(tagBuffer.getBufferReference(), 0, tempBuffer, 0, tagBuffer.length());
            System.arraycopy(buffer, tokenOffset, tempBuffer, tagBuffer.length(), tagNameEnd-tokenOffset);
            // remove '_-' escapes
            tagBuffer.reset();
            unescape(tempBuffer, 0, tempBuffer.length);
            tokenOffset = 0;
            tagNameEnd = 0;
            break;
          }
          // unescape() writes the decoded name into tagBuffer. With tagNameEnd set to 0,
          // processBeginTag() then takes the whole name from tagBuffer.
          unescape(buffer, tokenOffset, tagNameEnd);
          tokenOffset = 0;
          tagNameEnd = 0;
          break;
        }
        tagBuffer.append(buffer, tokenOffset, tagNameEnd-tokenOffset);
        tokenOffset = 0;
        tagNameEnd = 0;
        break;
        
      case STATE_READING_VALUE:
        currentState = STATE_RESUMABLE_READING_VALUE;
        // From now on the value is collected in valueBuffer. When '<' is found, storeValue()
        // appends the remainder buffer[0, readPosition).
        valueBuffer.append(buffer, tokenOffset, maxFilledPosition-tokenOffset);
        tokenOffset = 0;
        break;
        
      case STATE_RESUMABLE_READING_VALUE:
        valueBuffer.append(buffer, tokenOffset, maxFilledPosition-tokenOffset);
        tokenOffset = 0;
        break;
        
      default:
        tokenOffset = 0;
        tagNameEnd = 0;
      }
      // buffer is now completely reusable
      
      // convert and parse the bytes still pending beyond the buffer size
      if (conversionBufferEnd > READ_BUFFER_SIZE) {
        reduceConversionBufferAndParse();
      }
    }
  }
  

  /**
   * Decodes tag-name escapes into tagBuffer. "_--" plus two hex digits becomes that character,
   * e.g. "_--41" gives 'A'. "_-" followed by anything else becomes '/', e.g. "A_-B" gives "A/B". A
   * lone '_' is kept. Clears needsUnescaping.
   */
  private void unescape(char[] escapedTag, int offset, int end)
    {
      char currentChar;
      int i = offset;
      while (i < end) {
        currentChar = escapedTag[i];
        if (currentChar == '_') {
          i++;
          if (escapedTag[i] == '-') {
            i++;
            if (escapedTag[i] == '-') {
              try {
                tagBuffer.append((char)Codecs.Hex.decode(escapedTag[i+1], escapedTag[i+2]));
              } catch (Exception e) {
                throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "Illegal escape sequence _--" + escapedTag[i+1] + escapedTag[i+2] + " in parameter " + parameterName + " encountered");
              }
              i += 3;
            } else {
              tagBuffer.append('/');
            } 
          } else {
            tagBuffer.append('_');
          }
        } else {
          tagBuffer.append(currentChar);
          i++;
        }
      }
      needsUnescaping = false;
    }


  /**
   * Decodes "&#" followed by exactly two decimal digits and ';' into that character code, e.g.
   * "&#10;" gives char 10. Any other "&#", and any other '&', is copied unchanged. The result goes
   * to tokenBuffer, and needsUnescaping is cleared.
   */
  private void unescapeValue(char[] escapedValue, int offset, int end)
  {
    char currentChar;
    int i = offset;
    while (i < end) {
      currentChar = escapedValue[i];
      if (currentChar == '&') {
        i++;
        if (escapedValue[i] == '#') {
          currentChar = escapedValue[i+1];
          if (currentChar >= '0'  &&  currentChar <= '9') {
            char currentChar2 = escapedValue[i+2];
            if (currentChar2 >= '0'  &&  currentChar2 <= '9'  &&  escapedValue[i+3] == ';') {
              tokenBuffer.append((char) (((currentChar - '0')*10 + (currentChar2 - '0'))));
              i += 4;
              continue;
            }
          }
          tokenBuffer.append('&').append('#');
          i++;
        } else {
          tokenBuffer.append('&');
        } 
      } else {
        tokenBuffer.append(currentChar);
        i++;
      }
    }
    needsUnescaping = false;
  }


  /**
   * Stores the value ending at readPosition into field fieldIndex of the innermost open record. A
   * negative fieldIndex discards the value. An empty value is not encoded, so the field keeps its
   * cleared content.
   */
  private void storeValue()
  {
    JCO.Record record = (JCO.Record) recordStack.last();
    if (record == null) {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER","Illegal state: no record found in which to store the parsed value for " + fieldName + " while parsing parameter " + parameterName);
    }
    if (fieldIndex < 0) {  // unknown field
      if (valueBuffer.length() > 0) {
        // ignore unknown value and clean up
        valueBuffer.reset();
      }
      // else we were already finished with reading the value that is to be ignored, do the same cleanup as below
      needsUnescaping = false;
      tokenOffset = 0;
      
    } else if (valueBuffer.length() > 0) {  // value has already been partly read
      // tokenOffset was set to 0 when the value was moved to valueBuffer, so the tail of the value
      // is buffer[0, readPosition).
      if (readPosition > 0) {
        valueBuffer.append(buffer, 0, readPosition);
      }
      if (needsUnescaping) {
        unescapeValue(valueBuffer.getBufferReference(), 0, valueBuffer.length());
        record.encodeGENERIC(tokenBuffer.getBufferReference(), 0, tokenBuffer.length(), fieldIndex);
        tokenBuffer.reset();
      } else {
        record.encodeGENERIC(valueBuffer.getBufferReference(), 0, valueBuffer.length(),fieldIndex);
      }
      valueBuffer.reset();
      
    } else {
      int valueLen = readPosition-tokenOffset;
      if (valueLen > 0) {
        if (needsUnescaping) {
          unescapeValue(buffer, tokenOffset, readPosition);
          record.encodeGENERIC(tokenBuffer.getBufferReference(), 0, tokenBuffer.length(), fieldIndex);
          tokenBuffer.reset();
        } else {
          record.encodeGENERIC(buffer, tokenOffset, valueLen, fieldIndex);
        }
      }
      tokenOffset = 0;
    }
  }


  /**
   * Handles the '>' of an end tag. The end tag name is not compared with the begin tag; nesting is
   * tracked by hierarchyLevel alone. At level 0 an end tag has no effect.
   */
  private void processEndTag()
  {
    if (hierarchyLevel > 0) {
      hierarchyLevel--;
      switch (currentState) {

      case STATE_FINISHING_VALUE_ENDTAG:  // end tag of a value, no record to close
        break;
        
      default:  // table or structure or field in closed hierarchy level's row
        JCO.Record currentRecord = (JCO.Record) recordStack.last();
        // For a table, the slot in tableNestLevels tells how many row levels are open. A value of
        // 0 means the table itself ends, so it is popped and its row cursor is set to 0.
        if ((currentRecord.rec_type & 4) != 0) {  // table
          switch (tableNestLevels[currentTableNestLevelIndex]) {
          case 0: // at beginning of nested table
            currentTableNestLevelIndex--;
            expectRowTag = false;
            closedNestedRowTag = false;
            recordStack.pop();
            currentRecord.row = 0;
            break;
          case 1: // at first row
            if (closedNestedRowTag || expectRowTag) {
              // implicit row-start was added and the end of it is reached, too
              recordStack.pop();
              currentRecord.row = 0;
            }
            closedNestedRowTag = false;
            tableNestLevels[currentTableNestLevelIndex]--;
            expectRowTag = true;
            break;
          default:  // at row j>1
            tableNestLevels[currentTableNestLevelIndex]--;
            expectRowTag = true;
            if (closedNestedRowTag) {
              // implicit row-start was added
              recordStack.pop();
              currentRecord.row = 0;
            } else {
              closedNestedRowTag = true;
            }
          }
          break;  // while processing a table
        }
        // a structure (or record) has ended
        recordStack.pop();
      }
    }
  }
  
  
  /**
   * Handles the '>' of a begin tag. It builds fieldName from tagBuffer and/or buffer[tokenOffset,
   * tagNameEnd), then opens a record, a table row or a value for it.
   */
  private void processBeginTag()
  {
    if (tagBuffer.length() > 0) {
      // tagNameEnd > 0 means the last part of the name lies in the current fill, starting at index
      // 0.
      if (tagNameEnd > 0) {
        tagBuffer.append(buffer, 0, tagNameEnd);
      }
      if (needsUnescaping) {
        // unescaping only shrinks the content, so it can be written back into the same buffer
        int bufferlen = tagBuffer.length();
        tagBuffer.reset();
        unescape(tagBuffer.getBufferReference(), 0, bufferlen);
      }
      fieldName = tagBuffer.toString();
      tagBuffer.reset();
    } else if (needsUnescaping) {
      unescape(buffer, tokenOffset, tagNameEnd);
      fieldName = tagBuffer.toString();
      tagBuffer.reset();
    } else {
      fieldName = new String(buffer, tokenOffset, tagNameEnd-tokenOffset);
    }
    // The first tag names the parameter and maps to rootRecord; it is not looked up as a field.
    if (hierarchyLevel == 0) {
      // new hierarchy, the root record could be record or table
      parameterName = fieldName;
      recordStack.push(rootRecord);
      // rec_type 4 marks a table root, whose child tags are rows.
      if (rootRecord.rec_type == 4) {  // table
        expectRowTag = true;
      }
      hierarchyLevel = 1;
      currentState = STATE_INITIAL;
    
    } else {
      // inside hierarchy level
      hierarchyLevel++;
    
      JCO.Record currentRecord = (JCO.Record) recordStack.last();
      // Inside a table that is waiting for a row, any tag name is taken as the row tag, and the
      // name is not looked up.
      if (currentRecord.rec_type == 4  &&  expectRowTag) {
        // always begin table row or new nested table hierarchy level
        expectRowTag = false;
        closedNestedRowTag = false;
        JCO.Table table = (JCO.Table) currentRecord;

        // No row is open at this nesting level, so this tag starts a new row.
        if (tableNestLevels[currentTableNestLevelIndex] == 0) {
          table.appendRow();
          tableNestLevels[currentTableNestLevelIndex]++;

          // A table with one unnamed field is treated as a list. The content of the row tag is
          // that field itself: a structure, a nested table or a plain value.
          if (table.num_fields == 1  &&  table.name[0].length() == 0) {
            switch (table.type[0]) {
            case 17:  // structure
              currentState = STATE_INITIAL;
              break;
            case 99:  // table
              JCO.Table nestedTable = table.getTable(0);
              recordStack.push(nestedTable);
              currentRecord = nestedTable;
              currentState = STATE_INITIAL;
              // table of table of something, current and nested table are both lists -> expect no row within lists
              expectRowTag = true;
              break;
            default:
              // The row tag itself holds the value, so it is read straight into field 0 of the new
              // row.
              currentState = STATE_READING_VALUE;
              tokenOffset = readPosition;
              fieldIndex = 0;

              tableNestLevels[currentTableNestLevelIndex]--;
              expectRowTag = true;
              closedNestedRowTag = true; // value being read can be interpreted as being a second table but that is not to be added!
            }
            
          } else {
            currentState = STATE_INITIAL;
          } 
          
        } else {  // table is nested deeper
          // The cast fails when the XML nests rows deeper than the record structure allows.
          JCO.Table nestedTable;
          try {
            nestedTable = (JCO.Table)currentRecord;
          } catch (ClassCastException e) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "XML represents a nested table in record " + rootRecord.getName() + " (parameter " + parameterName+ "). Not fitting to real structure."); 
          }
          nestedTable.appendRow();
          tableNestLevels[currentTableNestLevelIndex]++;

          if (nestedTable.num_fields == 1  &&  nestedTable.name[0].length() == 0) {
            switch (nestedTable.type[0]) {
            case 17:  // structure
              currentState = STATE_INITIAL;
              break;
            case 99:  // table
              JCO.Table deepNestedTable = nestedTable.getTable(0);
              recordStack.push(deepNestedTable);
              currentRecord = deepNestedTable;
              currentState = STATE_INITIAL;
              // table of table of something, current and nested table are both lists -> expect no row within lists
              expectRowTag = true;
              break;
            default:
              currentState = STATE_READING_VALUE;
              tokenOffset = readPosition;
              fieldIndex = 0;

              tableNestLevels[currentTableNestLevelIndex]--;
              expectRowTag = true;
              closedNestedRowTag = true; // value being read can be interpreted as being a second table but that is not to be added!
            }
            
          } else {
            currentState = STATE_INITIAL;
          }
        }
        
      } else {  // begin of record (maybe nested inside a table or a value)
        // Names that indexOf() rejects with an exception are handled like unknown names.
        try {
          fieldIndex = currentRecord.indexOf(fieldName);
        } catch (JCO.Exception je) {
           fieldIndex = -1;
        }
        // An unknown field is read as a plain value and dropped by storeValue(). A child tag
        // inside it therefore fails with "After a value an end tag must follow".
        if (fieldIndex < 0) { // unknown field
          currentState = STATE_READING_VALUE; // value will be ignored
          tokenOffset = readPosition;
        } else {  // remember current field to store value later on
          switch (currentRecord.type[fieldIndex]) {
          case 17:  // structure
            break;
          case 99:  // table
            // Each opened table field gets its own slot in tableNestLevels, and the array grows by
            // 16 when it is full.
            currentTableNestLevelIndex++;
            if (currentTableNestLevelIndex == tableNestLevels.length) {
              int[] newtableNestLevels = new int[tableNestLevels.length+16];
              System.arraycopy(tableNestLevels, 0, newtableNestLevels, 0, tableNestLevels.length);
              tableNestLevels = newtableNestLevels;
            }
            expectRowTag = true;
            break;
          default:
            currentState = STATE_READING_VALUE;
            tokenOffset = readPosition;
            return;
          }
          currentState = STATE_INITIAL;
          // Structure and table fields push their record, so the following tags are resolved
          // inside it until its end tag pops it.
          recordStack.push((JCO.Record)currentRecord.getValue(fieldIndex));
        }
      }
    }
  }

  /**
   * Converts the given UTF-8 bytes to characters in the read buffer.
   * Bytes that cannot be converted yet are kept until the next invocation
   * of this method or of {@link #reduceConversionBufferAndParse()}.
   * 
   * @param xmlBytes part of the XML representation of an RFC parameter.
   */
  public void setBytes(byte[] xmlBytes)
  {
    byte[] converterInput = null;
    int converterFrom;
    // convertSum counts the bytes left over from the last call plus the new ones. Leftovers must
    // be converted first, so the new bytes are placed behind them in conversionBuffer.
    int convertSum = xmlBytes.length + conversionBufferEnd;
    converterFrom = 0;
    // prepare for byte to char conversion
    if (conversionBufferEnd > 0) {
      // add the new bytes to conversionBuffer
      if (convertSum > conversionBuffer.length) {
        byte[] conversionBufferNew = new byte[convertSum];
        System.arraycopy(conversionBuffer, 0, conversionBufferNew, 0, conversionBufferEnd);
        conversionBuffer = conversionBufferNew;
      }
      System.arraycopy(xmlBytes, 0, conversionBuffer, conversionBufferEnd, xmlBytes.length);
      converterInput = conversionBuffer;
    } else {
      converterInput = xmlBytes;
    }
    // buffer-to-buffer byte to char conversion
    maxFilledPosition = byteToCharConverter.convert(converterInput, converterFrom, convertSum-1, buffer, 0, buffer.length-1);
    // This method only converts. parse() consumes the new fill from index 0, and any unread
    // characters of the previous fill are overwritten.
    readPosition = 0;
    // update the remaining unconverted bytes to conversionBuffer
    conversionBufferEnd = byteToCharConverter.getRemainingByteCount();
    // Bytes the converter did not consume, such as a split UTF-8 sequence or input beyond one
    // buffer of characters, are kept at the start of conversionBuffer.
    if (conversionBufferEnd > 0) {
      if (conversionBuffer == null || conversionBufferEnd > conversionBuffer.length) {
        // Allocated on first need, with at least READ_BUFFER_SIZE bytes, and again when too small.
        conversionBuffer = new byte[conversionBufferEnd > READ_BUFFER_SIZE ? conversionBufferEnd : READ_BUFFER_SIZE];
      }
      System.arraycopy(converterInput, convertSum - conversionBufferEnd, conversionBuffer, 0, conversionBufferEnd);
    }
  }
  
 
  /**
   * Converts the bytes kept in the conversion buffer to characters and parses them.
   * Bytes that still cannot be converted remain in the conversion buffer.
   * @see #setBytes(byte[]) 
   */
  public void reduceConversionBufferAndParse()
  {
    int convertSum = conversionBufferEnd;
    // buffer-to-buffer byte to char conversion
    maxFilledPosition = byteToCharConverter.convert(conversionBuffer, 0, convertSum-1, buffer, 0, buffer.length-1);
    readPosition = 0;
    // reduce the content of conversionBuffer
    conversionBufferEnd = byteToCharConverter.getRemainingByteCount();
    if (conversionBufferEnd > 0) {
      // The leftover bytes are moved to the front so that conversionBufferEnd again marks their
      // end.
      System.arraycopy(conversionBuffer, convertSum - conversionBufferEnd, conversionBuffer, 0, conversionBufferEnd);
    }
    
    parse();
  }


  /**
   * This communicates the end of XML bytes. Pending bytes are parsed and
   * an exception is thrown if the document is incomplete.
   */
  public void setFinished()
  {
    if (conversionBufferEnd > 0) {
      reduceConversionBufferAndParse();
    }
    
    // If the parser is still inside a parameter after all bytes are parsed, the document ended
    // before its closing tags.
    if (hierarchyLevel > 0) {
      throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", "XRFC document incomplete for parameter " + parameterName + " (" + rootRecord.getName() +"). Check jrfc protocol traces.");
    }
  }
  
}
