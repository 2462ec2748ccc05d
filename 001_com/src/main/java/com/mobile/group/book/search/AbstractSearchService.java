/*
 * Keeps a Lucene index on disk for dial-pad search and answers digit queries against it.
 * Subclasses add records through addDocument (or initFiled then createIndex), and nothing added or
 * deleted is seen by searches until commit refreshes the SearcherManager; deleteById and deleteAll
 * commit on their own. Names are split into Units, turned into pinyin and indexed as T9 digit
 * terms in the t9 field, while numbers are indexed with non-dial characters removed. doQuery ORs a
 * prefix match on t9 with substring matches on the two digit fields, and toResult turns each hit
 * into a map, finding the highlight again by redoing the T9 conversion. If the index cannot be
 * opened, writer and searcherManager stay null and the index methods do nothing or return empty
 * results.
 */
package com.mobile.group.book.search;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.group.book.search.analysis.T9Filter;
import com.mobile.group.book.search.utils.PinyinConverter;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * 拨号盘搜索的索引: 每条记录 (type 为 COMPANY、PUBLIC、CONTACT 或 CALLLOG) 按号码和姓名拼音的 T9 数字查找。
 * 姓名拼成拼音后, 从每个字起的全拼和首字母都经 T9Filter 变成数字串, 输入的数字是其中一个的前缀即命中;
 * 号码里含有输入的数字也命中。
 */
public abstract class AbstractSearchService {
	/** 号码中拨号用不到的字符 */
	public static final Pattern PHONE_STRIP_PATTERN = Pattern.compile("[^0-9+*#]");

	/**
	 * Wrapped around the matched part of a number, name or pinyin in result strings; everything
	 * outside the markers is HTML-escaped, so the strings can be shown as HTML text.
	 */
	private static final String HIGHLIGHT_START = "<font color=\"#168de2\">";
	private static final String HIGHLIGHT_END = "</font>";

	/**
	 * type and ec_id are indexed untokenized, so deletes and counts by exact Term work on them;
	 * from id on, the fields are only stored for toResult.
	 */
	protected static final String FIELD_TYPE = "type";
	protected static final String FIELD_EC_ID = "ec_id";
	protected static final String FIELD_ID = "id";
	protected static final String FIELD_NAME = "name";
	protected static final String FIELD_DUTY = "duty";
	protected static final String FIELD_NUMBER = "number";
	protected static final String FIELD_SHORT_NUMBER = "short_number";
	protected static final String FIELD_CALL_TYPE = "call_type";
	protected static final String FIELD_DATE = "date";
	/** 去掉非拨号字符的号码, 用于匹配 */
	private static final String FIELD_NUMBER_DIGITS = "number_digits";
	/**
	 * Short number with non-dial characters removed, matched the same way as number_digits.
	 */
	private static final String FIELD_SHORT_DIGITS = "short_digits";
	/** 拼音的 T9 数字串 */
	private static final String FIELD_T9 = "t9";

	/**
	 * Shared converter set in the constructor; toUnits uses it for each non-ASCII letter.
	 */
	public PinyinConverter pinyinConverter;

	/** createIndex 新加记录的类型, 由 initFiled 设定 */
	private volatile String type;

	/** 拼音经 StandardTokenizer 分词, 小写后由 T9Filter 转成数字 */
	private final Analyzer analyzer = new Analyzer() {
		@Override
		protected TokenStreamComponents createComponents(String fieldName) {
			// The same analyzer serves the t9 field at index time and toT9 at highlight time, so
			// stored and recomputed digits come from one chain; changing it means the index on
			// disk must be rebuilt.
			Tokenizer source = new StandardTokenizer();
			TokenStream result = new T9Filter(Version.LATEST, new LowerCaseFilter(source));
			return new TokenStreamComponents(source, result);
		}
	};
	/**
	 * Both stay null when opening the index fails; each method that uses them checks first.
	 */
	private IndexWriter writer;
	private SearcherManager searcherManager;
	/** 查询按提交的先后顺序执行, 结果不会乱序 */
	private final ExecutorService queryExecutor = newExecutor();

	protected AbstractSearchService(Context context, File indexDir) {
		pinyinConverter = PinyinConverter.getInstance(context);
		try {
			IndexWriterConfig config = new IndexWriterConfig(analyzer);
			// CREATE_OR_APPEND keeps an existing index across restarts and creates one when the
			// directory is empty.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			writer = new IndexWriter(FSDirectory.open(indexDir.toPath()), config);
			// Opened from the writer rather than the directory; commit calls maybeRefreshBlocking
			// so later acquires see new changes.
			searcherManager = new SearcherManager(writer, null);
		} catch (IOException e) {
			// The failure is only logged; the object is still built, with a null writer.
			Log.e("SearchService", "open index failed: " + e.getMessage());
		}
	}

	/**
	 * 单个后台线程依次执行任务; 线程为守护线程, 不拖住进程退出
	 */
	protected static ExecutorService newExecutor() {
		// Each call returns its own single-thread executor, so queries and the subclass's rebuilds
		// run on different threads and a long rebuild does not hold up queued queries.
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "SearchService");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * 设定此后 createIndex 加入的记录的类型
	 */
	public void initFiled(String type) {
		// The field is volatile, so a type set on one thread is seen by createIndex running on
		// another.
		this.type = type;
	}

	/**
	 * 加入一条 initFiled 所设类型的记录; commit 之后才能查到
	 */
	public void createIndex(String ecId, String id, String number, String name, String duty, String shortNumber) {
		// Passes no call type or date, which only call-log records carry.
		addDocument(type, ecId, id, number, name, duty, shortNumber, null, null);
	}

	protected void addDocument(String type, String ecId, String id, String number, String name, String duty,
			String shortNumber, String callType, String date) {
		if (writer == null) {
			return;
		}
		// Null or empty values are left out instead of stored as empty fields, so doc.get returns
		// null for them in toResult.
		Document doc = new Document();
		// Untokenized and stored, so deleteById(FIELD_TYPE, ...) and count can match the whole
		// value.
		doc.add(new StringField(FIELD_TYPE, type, Field.Store.YES));
		if (ecId != null) {
			doc.add(new StringField(FIELD_EC_ID, ecId, Field.Store.YES));
		}
		if (id != null) {
			doc.add(new StoredField(FIELD_ID, id));
		}
		if (!StringUtils.isEmpty(number)) {
			doc.add(new StoredField(FIELD_NUMBER, number));
			// E.g. number "138-0013 8000" is indexed as "13800138000", so typed digits match
			// whatever separators the stored number has.
			doc.add(new StringField(FIELD_NUMBER_DIGITS, stripNumber(number), Field.Store.NO));
		}
		if (!StringUtils.isEmpty(shortNumber)) {
			doc.add(new StoredField(FIELD_SHORT_NUMBER, shortNumber));
			doc.add(new StringField(FIELD_SHORT_DIGITS, stripNumber(shortNumber), Field.Store.NO));
		}
		if (!StringUtils.isEmpty(name)) {
			doc.add(new StoredField(FIELD_NAME, name));
			// The pinyin variants built by t9Text are tokenized by the analyzer into T9 digit
			// terms; only the name itself is stored.
			doc.add(new TextField(FIELD_T9, t9Text(toUnits(name)), Field.Store.NO));
		}
		// isBlank here, unlike isEmpty on the other fields, also drops duties made only of
		// whitespace.
		if (!StringUtils.isBlank(duty)) {
			doc.add(new StoredField(FIELD_DUTY, duty));
		}
		if (callType != null) {
			doc.add(new StoredField(FIELD_CALL_TYPE, callType));
		}
		if (date != null) {
			doc.add(new StoredField(FIELD_DATE, date));
		}
		try {
			// A failed add is logged and that record skipped; the caller carries on with the next
			// one.
			writer.addDocument(doc);
		} catch (IOException e) {
			Log.e("SearchService", "add document failed: " + e.getMessage());
		}
	}

	/**
	 * 提交加入和删除的记录, 之后的查询可以看到
	 */
	public void commit() {
		if (writer == null) {
			return;
		}
		try {
			writer.commit();
			// Without this refresh, acquire would keep handing out searchers over the old index
			// after the commit.
			searcherManager.maybeRefreshBlocking();
		} catch (IOException e) {
			Log.e("SearchService", "commit failed: " + e.getMessage());
		}
	}

	/**
	 * 删除 field 为 value 的记录, 如 ("type", "COMPANY")、("ec_id", 企业id)
	 */
	public void deleteById(String field, String value) {
		if (writer == null) {
			return;
		}
		try {
			// Term matching needs an untokenized field such as type or ec_id; a stored-only field
			// like id matches nothing.
			writer.deleteDocuments(new Term(field, value));
		} catch (IOException e) {
			Log.e("SearchService", "delete failed: " + e.getMessage());
		}
		// Commits even when the delete failed, which also makes any records added before this call
		// visible.
		commit();
	}

	public void deleteAll() {
		if (writer == null) {
			return;
		}
		try {
			writer.deleteAll();
		} catch (IOException e) {
			Log.e("SearchService", "delete all failed: " + e.getMessage());
		}
		commit();
	}

	/**
	 * 某类型的记录数
	 */
	protected int count(String type) {
		if (searcherManager == null) {
			return 0;
		}
		try {
			// Every acquire must be paired with release, which the finally below guarantees even
			// if count throws.
			IndexSearcher searcher = searcherManager.acquire();
			try {
				return searcher.count(new TermQuery(new Term(FIELD_TYPE, type)));
			} finally {
				searcherManager.release(searcher);
			}
		} catch (IOException e) {
			Log.e("SearchService", "count failed: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 按拨号盘输入查找, 最多 maxHits 条, 结果交给 callback。async 为 true 时在后台线程查找, 回调也在后台线程。
	 */
	public void query(final String query, final int maxHits, boolean async, final SearchCallback callback) {
		// With async, calls queue in order on the single query thread, so callbacks arrive in
		// submission order; without it the search and the callback run on the caller's thread.
		if (async) {
			queryExecutor.execute(new Runnable() {
				@Override
				public void run() {
					doQuery(query, maxHits, callback);
				}
			});
		} else {
			doQuery(query, maxHits, callback);
		}
	}

	private void doQuery(String query, int maxHits, SearchCallback callback) {
		long start = System.currentTimeMillis();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// E.g. query "1-23a" becomes "123"; a query with no dial characters gives "" and the
		// callback gets an empty list.
		String digits = query == null ? "" : stripNumber(query);
		if (digits.length() > 0 && searcherManager != null) {
			// Leading and trailing * make a contains-match; a typed * is escaped so it matches
			// literally, e.g. "12*3" becomes "*12\*3*".
			String wildcard = "*" + digits.replace("*", "\\*") + "*";
			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			// Prefix match on the T9 terms, so the digits can match the full pinyin or the
			// initials starting at any character of the name.
			builder.add(new PrefixQuery(new Term(FIELD_T9, digits)), BooleanClause.Occur.SHOULD);
			// With only SHOULD clauses a record matches if any one of the three does; scores
			// decide which maxHits records are kept.
			builder.add(new WildcardQuery(new Term(FIELD_NUMBER_DIGITS, wildcard)), BooleanClause.Occur.SHOULD);
			builder.add(new WildcardQuery(new Term(FIELD_SHORT_DIGITS, wildcard)), BooleanClause.Occur.SHOULD);
			try {
				IndexSearcher searcher = searcherManager.acquire();
				try {
					TopDocs topDocs = searcher.search(builder.build(), maxHits);
					for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
						result.add(toResult(searcher.storedFields().document(scoreDoc.doc), digits));
					}
				} finally {
					searcherManager.release(searcher);
				}
			} catch (IOException e) {
				Log.e("SearchService", "query failed: " + e.getMessage());
			}
		}
		// The callback always runs, including when nothing was searched or the search failed, with
		// the elapsed milliseconds and a possibly empty list.
		callback.onSearchResult(query, System.currentTimeMillis() - start, result);
	}

	/**
	 * 命中的记录转成列表项: type、number、id 必有; name、pinyin、hl_number 带高亮标记; 另有 duty, 通话记录有 call_type、date
	 */
	private Map<String, Object> toResult(Document doc, String digits) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", doc.get(FIELD_TYPE));
		// id is never null in the result; records without one get "".
		map.put("id", doc.get(FIELD_ID) == null ? "" : doc.get(FIELD_ID));
		String number = doc.get(FIELD_NUMBER);
		String shortNumber = doc.get(FIELD_SHORT_NUMBER);
		String hlNumber = highlightNumber(number, digits);
		// The main number is preferred: the short number is shown and dialled only when it matches
		// and the main number does not, e.g. digits "612" found in short "612" but not in
		// "13800138000".
		if (hlNumber == null && highlightNumber(shortNumber, digits) != null) {
			// 短号命中时显示和拨打短号
			number = shortNumber;
			hlNumber = highlightNumber(shortNumber, digits);
		}
		// A record with no main number falls back to its short number for display, or "" when it
		// has neither.
		if (StringUtils.isEmpty(number)) {
			number = StringUtils.isEmpty(shortNumber) ? "" : shortNumber;
		}
		map.put("number", number);
		if (hlNumber != null) {
			map.put("hl_number", hlNumber);
		}
		String name = doc.get(FIELD_NAME);
		// A hit through the number still gets its name, highlighted only if its T9 also starts
		// with the digits.
		if (!StringUtils.isEmpty(name)) {
			highlightName(name, digits, map);
		}
		if (doc.get(FIELD_DUTY) != null) {
			map.put("duty", doc.get(FIELD_DUTY));
		}
		if (doc.get(FIELD_CALL_TYPE) != null) {
			map.put("call_type", doc.get(FIELD_CALL_TYPE));
		}
		if (doc.get(FIELD_DATE) != null) {
			map.put("date", doc.get(FIELD_DATE));
		}
		return map;
	}

	/**
	 * 号码中含 digits 时返回标出这一段的号码, 否则 null
	 */
	private String highlightNumber(String number, String digits) {
		if (StringUtils.isEmpty(number)) {
			return null;
		}
		// 去掉的字符不参与匹配, positions 记下留下的每个字符在原号码中的位置
		StringBuilder kept = new StringBuilder();
		List<Integer> positions = new ArrayList<Integer>();
		// One matcher is reset for each character; a full match means that character is dropped.
		Matcher matcher = PHONE_STRIP_PATTERN.matcher("");
		for (int i = 0; i < number.length(); i++) {
			if (!matcher.reset(number.substring(i, i + 1)).matches()) {
				kept.append(number.charAt(i));
				positions.add(i);
			}
		}
		// Searched in the stripped text because the query digits were stripped the same way.
		int from = kept.indexOf(digits);
		if (from < 0) {
			return null;
		}
		// E.g. number "138-0013" and digits "800": kept "1380013", positions [0,1,2,4,5,6,7], from
		// 2, start 2, end positions[4]+1 = 6, so "8-00" is wrapped, the dash inside included.
		int start = positions.get(from);
		int end = positions.get(from + digits.length() - 1) + 1;
		// Each piece is escaped separately, so only the markers are raw markup.
		return TextUtils.htmlEncode(number.substring(0, start)) + HIGHLIGHT_START
				+ TextUtils.htmlEncode(number.substring(start, end)) + HIGHLIGHT_END
				+ TextUtils.htmlEncode(number.substring(end));
	}

	/**
	 * 放入 name; 拼音的 T9 命中时, name 中标出命中的字, 并放入标出命中字母的 pinyin
	 */
	private void highlightName(String name, String digits, Map<String, Object> map) {
		// Follows the order of t9Text: for each start unit k, full pinyin is tried before
		// initials, and the first that starts with the digits decides the highlight, so the
		// earliest start wins.
		List<Unit> units = toUnits(name);
		for (int k = 0; k < units.size(); k++) {
			// 从第 k 个字起的全拼
			StringBuilder full = new StringBuilder();
			for (int j = k; j < units.size(); j++) {
				full.append(units.get(j).pinyin);
			}
			// Full-pinyin match: digits.length() letters are handed out to the units from k in
			// turn, e.g. "zhang san" with 6 digits marks all 5 letters of "zhang" and 1 of "san".
			if (toT9(full.toString()).startsWith(digits)) {
				int rest = digits.length();
				boolean[] marked = new boolean[units.size()];
				int[] letters = new int[units.size()];
				for (int j = k; j < units.size() && rest > 0; j++) {
					marked[j] = true;
					letters[j] = Math.min(rest, units.get(j).pinyin.length());
					rest -= letters[j];
				}
				putHighlighted(name, units, marked, letters, map);
				return;
			}
			// 从第 k 个字起的首字母
			StringBuilder initials = new StringBuilder();
			for (int j = k; j < units.size(); j++) {
				initials.append(units.get(j).pinyin.charAt(0));
			}
			// Initials match: each digit stands for one unit's first letter, so digits.length()
			// units from k are marked with one letter each.
			if (toT9(initials.toString()).startsWith(digits)) {
				boolean[] marked = new boolean[units.size()];
				int[] letters = new int[units.size()];
				for (int j = k; j < k + digits.length(); j++) {
					marked[j] = true;
					letters[j] = 1;
				}
				putHighlighted(name, units, marked, letters, map);
				return;
			}
		}
		// No pinyin match, e.g. the hit came from the number: plain escaped name and no pinyin
		// key.
		map.put("name", TextUtils.htmlEncode(name));
	}

	private void putHighlighted(String name, List<Unit> units, boolean[] marked, int[] letters,
			Map<String, Object> map) {
		StringBuilder hlName = new StringBuilder();
		StringBuilder hlPinyin = new StringBuilder();
		int pos = 0;
		// Text between units (spaces, symbols, skipped characters) is copied unmarked; hlPinyin
		// joins every unit's pinyin with no separator, wrapping the first letters[j] letters of
		// marked units.
		for (int j = 0; j < units.size(); j++) {
			Unit unit = units.get(j);
			hlName.append(TextUtils.htmlEncode(name.substring(pos, unit.start)));
			String text = TextUtils.htmlEncode(name.substring(unit.start, unit.end));
			hlName.append(marked[j] ? HIGHLIGHT_START + text + HIGHLIGHT_END : text);
			pos = unit.end;
			if (marked[j]) {
				hlPinyin.append(HIGHLIGHT_START).append(unit.pinyin.substring(0, letters[j])).append(HIGHLIGHT_END)
						.append(unit.pinyin.substring(letters[j]));
			} else {
				hlPinyin.append(unit.pinyin);
			}
		}
		// Text after the last unit.
		hlName.append(TextUtils.htmlEncode(name.substring(pos)));
		map.put("name", hlName.toString());
		map.put("pinyin", hlPinyin.toString());
	}

	protected static String stripNumber(String number) {
		// Keeps only digits, +, * and #, e.g. "+86 138-0013" gives "+861380013".
		return PHONE_STRIP_PATTERN.matcher(number).replaceAll("");
	}

	/**
	 * 姓名中的一个字 (汉字) 或一串字母数字, 及其小写拼音和在姓名中的位置
	 */
	private static class Unit {
		String pinyin;
		int start;
		/**
		 * end is exclusive, so name.substring(start, end) is the unit's text.
		 */
		int end;

		Unit(String pinyin, int start, int end) {
			this.pinyin = pinyin;
			this.start = start;
			this.end = end;
		}
	}

	private List<Unit> toUnits(String name) {
		List<Unit> units = new ArrayList<Unit>();
		int i = 0;
		while (i < name.length()) {
			char c = name.charAt(i);
			// A run of ASCII letters and digits becomes one lowercased unit, e.g. "张A12" gives
			// units for 张 and "a12".
			if (c < 128 && Character.isLetterOrDigit(c)) {
				int j = i;
				while (j < name.length() && name.charAt(j) < 128 && Character.isLetterOrDigit(name.charAt(j))) {
					j++;
				}
				units.add(new Unit(name.substring(i, j).toLowerCase(), i, j));
				i = j;
			} else {
				// Only non-ASCII letters, such as Chinese characters, become units, one per
				// character; spaces, punctuation and symbols are skipped here but still appear in
				// the highlighted name.
				if (Character.isLetter(c)) {
					// convert never returns empty for one character, so pinyin.charAt(0) in t9Text
					// and highlightName is safe.
					units.add(new Unit(pinyinConverter.convert(String.valueOf(c)), i, i + 1));
				}
				i++;
			}
		}
		return units;
	}

	/**
	 * 从每个字起的全拼和首字母, 以空格分开, 如 "张三丰" 得 "zhangsanfeng zsf sanfeng sf feng f"
	 */
	private static String t9Text(List<Unit> units) {
		StringBuilder text = new StringBuilder();
		// Every suffix of the name gets both forms, so typing can start at any character; n units
		// give 2n words.
		for (int k = 0; k < units.size(); k++) {
			StringBuilder full = new StringBuilder();
			StringBuilder initials = new StringBuilder();
			for (int j = k; j < units.size(); j++) {
				full.append(units.get(j).pinyin);
				initials.append(units.get(j).pinyin.charAt(0));
			}
			text.append(full).append(' ').append(initials).append(' ');
		}
		return text.toString();
	}

	/**
	 * 经 T9Filter 把拼音转成数字串, 用于标出命中的部分
	 */
	private String toT9(String pinyin) {
		StringBuilder sb = new StringBuilder();
		try {
			// Stream contract: reset before incrementToken, then end and close, or the analyzer's
			// reusable stream cannot be taken again.
			TokenStream stream = analyzer.tokenStream(FIELD_T9, pinyin);
			try {
				CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
				stream.reset();
				while (stream.incrementToken()) {
					sb.append(term);
				}
				stream.end();
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			// On failure the partial or empty text is returned, which then fails startsWith for
			// any non-empty digits, so no highlight is made.
			Log.e("SearchService", "t9 failed: " + e.getMessage());
		}
		return sb.toString();
	}
}
