/*
 * Rewrites every token of a Lucene token stream in place so that text can be matched against
 * phone-keypad digit input. Each lowercase ASCII letter becomes the digit on its keypad key, and
 * every other character passes through unchanged.
 */
package com.mobile.group.book.search.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public final class T9Filter extends TokenFilter {
	  /**
	   * Holds one digit per letter, indexed by the letter's offset from 'a'. For example, 'c' is
	   * index 2 and becomes '2', and 's' is index 18 and becomes '7'.
	   */
	  private static final String T9 = "22233344455566677778889999";
	  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

	  public T9Filter(Version matchVersion, TokenStream in) {
	    super(in);
	  }

	  @Override
	  public final boolean incrementToken() throws IOException {
	    if (input.incrementToken()) {
	      final char[] buffer = termAtt.buffer();
	      // Only the first length characters of the shared buffer belong to the current term, so
	      // the loop stops there.
	      final int length = termAtt.length();
	      for (int i = 0; i < length; i++) {
	        buffer[i] = convert(buffer[i]);
	      }
	      return true;
	    } else {
	      return false;
	    }
	  }
	  
	  private char convert(char ch) {
	    // Uppercase letters, digits and other characters are returned as they are, so input should
	    // already be lowercased to be fully converted.
	    return ((ch >= 'a') && (ch <= 'z')) ? T9.charAt(ch - 'a') : ch;
	  }
	}
