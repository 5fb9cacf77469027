/*
 * Resolves a character-set label, in any letter case, to one canonical spelling, or to nothing
 * when the label is unknown. A static table is built once, when the class is initialised. Each
 * canonical name owns a pipe-separated string of lower-case aliases. Every alias that passes a
 * printable-ASCII check becomes a key pointing at that name, and the filled map is frozen into an
 * unmodifiable copy. The single entry point, canonical, lower-cases its argument with the root
 * locale and reads that table, so callers need no set-up and may call it from any thread.
 */
package guru.interlis.compiler.internal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Holds only static members and has a private constructor, so it is never instantiated, and being
 * final it is never subclassed. Package-private access limits canonical to callers in this
 * package.
 */
final class CharacterSets {

  /**
   * Filled once during class initialisation by names(). The JVM runs static initialisers under its
   * class-init lock and the stored map is unmodifiable, so later concurrent reads through
   * canonical see a complete table without extra synchronisation. An exception thrown inside
   * names() would surface as an ExceptionInInitializerError on first use of the class.
   */
  private static final Map<String, String> NAMES = names();

  /**
   * Every loop below follows one pattern: split a literal on '|', keep each piece whose chars all
   * lie between '!' (0x21) and '~' (0x7E), and put it with the group's canonical name as value.
   * HashMap.put overwrites, so if one alias were listed in two groups the later loop would win;
   * keep aliases unique across groups when adding entries. Keys must be lower-case, because
   * canonical lower-cases its input first and a mixed-case key could never match.
   */
  private static Map<String, String> names() {
    // Maps lower-case aliases to canonical names; aliases with characters outside '!'..'~'
    // (such as spaces) are skipped.
    var names = new HashMap<String, String>();
    // The argument is "\\|" because split takes a regex, where a bare | is an empty alternation
    // that matches between every character and would split the literal into single letters.
    // Escaped, this literal yields five aliases, and the dots inside "ansi_x3.110-1983" stay
    // literal because they are data, not part of the pattern.
    for (var alias : "ansi_x3.110-1983|iso-ir-99|csa_t500-1983|naplps|csiso99naplps".split("\\|")) {
      // The range test works on the UTF-16 char values from chars(). '.', '-' and '_' fall inside
      // it, so "ansi_x3.110-1983" is kept. A space (0x20), a tab or any non-ASCII char falls
      // outside and drops the whole alias rather than trimming it.
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ANSI_X3.110-1983");
    }
    // "arabic7" maps here to ASMO_449, while the plain "arabic" maps to ISO-8859-6 further down.
    // This shows that lookups never match by prefix or substring, only by the whole key.
    for (var alias : "asmo_449|iso_9036|arabic7|iso-ir-89|csiso89asmo449".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ASMO_449");
    }
    // The body is braced across lines here, but it behaves the same as the one-line ifs elsewhere:
    // one put per accepted alias.
    for (var alias : "adobe-standard-encoding|csadobestandardencoding".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) {
        names.put(alias, "Adobe-Standard-Encoding");
      }
    }
    for (var alias : "adobe-symbol-encoding|cshppsmath".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Adobe-Symbol-Encoding");
    }
    // The final piece of this literal contains spaces, so the range check rejects it. Only the
    // five aliases from "amiga-1251" to "csamiga1251" reach the map. Of all the literals in
    // names(), this is the only piece the filter removes. canonical("AMI1251") therefore returns
    // "Amiga-1251".
    for (var alias :
        "amiga-1251|ami1251|amiga1251|ami-1251|csamiga1251|(aliases are provided for historical reasons and should not be used) [doe]"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Amiga-1251");
    }
    for (var alias : "bocu-1|csbocu1|csbocu-1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "BOCU-1");
    }
    for (var alias : "brf|csbrf".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "BRF");
    }
    // Two-letter aliases such as "gb" and "uk" are stored as they are. canonical("GB") yields
    // "BS_4730", not any GB-prefixed Chinese set, because the lookup is an exact key match.
    for (var alias : "bs_4730|iso-ir-4|iso646-gb|gb|uk|csiso4unitedkingdom".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "BS_4730");
    }
    for (var alias : "bs_viewdata|iso-ir-47|csiso47bsviewdata".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "BS_viewdata");
    }
    // Canonical values keep their own mixed case ("Big5", "Big5-HKSCS"). canonical returns that
    // exact spelling whatever case the caller used, so "BIG5" comes back as "Big5".
    for (var alias : "big5|csbig5".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Big5");
    }
    for (var alias : "big5-hkscs|csbig5hkscs".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Big5-HKSCS");
    }
    for (var alias : "cesu-8|cscesu8|cscesu-8".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "CESU-8");
    }
    for (var alias : "cp50220|cscp50220".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "CP50220");
    }
    for (var alias : "cp51932|cscp51932".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "CP51932");
    }
    // The literal is wrapped onto a second line before .split; only the string content matters.
    // "ca" is a bare country-style key like "gb" and "de", so canonical("CA") returns
    // "CSA_Z243.4-1985-1".
    for (var alias : "csa_z243.4-1985-1|iso-ir-121|iso646-ca|csa7-1|csa71|ca|csiso121canadian1"
        .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "CSA_Z243.4-1985-1");
    }
    for (var alias : "csa_z243.4-1985-2|iso-ir-122|iso646-ca2|csa7-2|csa72|csiso122canadian2"
        .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "CSA_Z243.4-1985-2");
    }
    for (var alias : "csa_z243.4-1985-gr|iso-ir-123|csiso123csaz24341985gr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "CSA_Z243.4-1985-gr");
    }
    for (var alias : "csn_369103|iso-ir-139|csiso139csn369103".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "CSN_369103");
    }
    // "dec" is a whole key, so canonical("DEC") gives "DEC-MCS". No partial matching could send it
    // to another DEC-prefixed entry.
    for (var alias : "dec-mcs|dec|csdecmcs".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "DEC-MCS");
    }
    // canonical("DE") resolves to "DIN_66003". Short two-letter keys share the map with full
    // names, so a new two-letter alias must be checked against every existing group.
    for (var alias : "din_66003|iso-ir-21|de|iso646-de|csiso21german".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "DIN_66003");
    }
    for (var alias : "ds_2089|ds2089|iso646-dk|dk|csiso646danish".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "DS_2089");
    }
    // The EBCDIC national groups that follow each pair a name with its "cs" form, such as
    // "ebcdic-at-de" and "csibmebcdicatde". Both forms map to the upper-case canonical
    // "EBCDIC-AT-DE".
    for (var alias : "ebcdic-at-de|csibmebcdicatde".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-AT-DE");
    }
    for (var alias : "ebcdic-at-de-a|csebcdicatdea".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-AT-DE-A");
    }
    for (var alias : "ebcdic-ca-fr|csebcdiccafr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-CA-FR");
    }
    for (var alias : "ebcdic-dk-no|csebcdicdkno".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-DK-NO");
    }
    for (var alias : "ebcdic-dk-no-a|csebcdicdknoa".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-DK-NO-A");
    }
    for (var alias : "ebcdic-es|csebcdices".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-ES");
    }
    for (var alias : "ebcdic-es-a|csebcdicesa".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-ES-A");
    }
    for (var alias : "ebcdic-es-s|csebcdicess".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-ES-S");
    }
    for (var alias : "ebcdic-fi-se|csebcdicfise".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-FI-SE");
    }
    for (var alias : "ebcdic-fi-se-a|csebcdicfisea".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-FI-SE-A");
    }
    for (var alias : "ebcdic-fr|csebcdicfr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-FR");
    }
    for (var alias : "ebcdic-it|csebcdicit".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-IT");
    }
    for (var alias : "ebcdic-pt|csebcdicpt".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-PT");
    }
    for (var alias : "ebcdic-uk|csebcdicuk".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-UK");
    }
    for (var alias : "ebcdic-us|csebcdicus".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EBCDIC-US");
    }
    // "koi8-e" is an alias of ECMA-cyrillic. It is distinct from the "koi8-r" and "koi8-u" keys
    // below, each of which has its own canonical name.
    for (var alias : "ecma-cyrillic|iso-ir-111|koi8-e|csiso111ecmacyrillic".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ECMA-cyrillic");
    }
    for (var alias : "es|iso-ir-17|iso646-es|csiso17spanish".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ES");
    }
    for (var alias : "es2|iso-ir-85|iso646-es2|csiso85spanish2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ES2");
    }
    // The first alias here is a long descriptive form, while the canonical value is the short
    // "EUC-JP", which is also a key. The canonical name need not be the first alias; it only has
    // to appear as a key if callers are to pass it in directly. canonical("EUC-JP") then returns
    // "EUC-JP" unchanged.
    for (var alias : "extended_unix_code_packed_format_for_japanese|euc-jp|cseucpkdfmtjapanese"
        .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EUC-JP");
    }
    for (var alias : "euc-kr|cseuckr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "EUC-KR");
    }
    // Here the canonical spelling is the long form itself. Both keys in this group, the long name
    // and its cs form, return that long string.
    for (var alias : "extended_unix_code_fixed_width_for_japanese|cseucfixwidjapanese".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) {
        names.put(alias, "Extended_UNIX_Code_Fixed_Width_for_Japanese");
      }
    }
    for (var alias : "gb18030|csgb18030".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GB18030");
    }
    for (var alias : "gb2312|csgb2312".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GB2312");
    }
    // The code-page spellings "cp936", "ms936" and "windows-936" all resolve to "GBK", so a
    // Windows-style label comes back as the GBK name.
    for (var alias : "gbk|cp936|ms936|windows-936|csgbk".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GBK");
    }
    for (var alias : "gb_1988-80|iso-ir-57|cn|iso646-cn|csiso57gb1988".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GB_1988-80");
    }
    // "chinese" maps to GB_2312-80, not to the GB2312 entry above. The two canonical names differ
    // only by punctuation and have separate keys: canonical("gb2312") gives "GB2312", while
    // canonical("gb_2312-80") gives "GB_2312-80".
    for (var alias : "gb_2312-80|iso-ir-58|chinese|csiso58gb231280".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GB_2312-80");
    }
    for (var alias : "gost_19768-74|st_sev_358-88|iso-ir-153|csiso153gost1976874".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "GOST_19768-74");
    }
    for (var alias : "hp-desktop|cshpdesktop".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "HP-DeskTop");
    }
    for (var alias : "hp-legal|cshplegal".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "HP-Legal");
    }
    for (var alias : "hp-math8|cshpmath8".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "HP-Math8");
    }
    for (var alias : "hp-pi-font|cshppifont".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "HP-Pi-font");
    }
    // This is the only group with a single alias. split on a string with no '|' returns a
    // one-element array, so the loop still runs exactly once.
    for (var alias : "hz-gb-2312".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "HZ-GB-2312");
    }
    for (var alias : "ibm-symbols|csibmsymbols".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM-Symbols");
    }
    for (var alias : "ibm-thai|csibmthai".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM-Thai");
    }
    // '+' is 0x2B, inside the accepted range, so "pc-multilingual-850+euro" is stored intact. '+'
    // acts as a literal char here, not a regex quantifier, because only the split separator is a
    // pattern.
    for (var alias : "ibm00858|ccsid00858|cp00858|pc-multilingual-850+euro|csibm00858".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM00858");
    }
    // "ebcdic-latin9--euro" is stored with its double hyphen exactly as written. Punctuation is
    // never normalised, so a caller must pass this exact sequence to reach IBM00924.
    for (var alias : "ibm00924|ccsid00924|cp00924|ebcdic-latin9--euro|csibm00924".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM00924");
    }
    for (var alias : "ibm01140|ccsid01140|cp01140|ebcdic-us-37+euro|csibm01140".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01140");
    }
    for (var alias : "ibm01141|ccsid01141|cp01141|ebcdic-de-273+euro|csibm01141".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01141");
    }
    // Two national spellings, "ebcdic-dk-277+euro" and "ebcdic-no-277+euro", point to the same
    // IBM01142. Many keys sharing one value is expected; only duplicate keys would collide.
    for (var alias :
        "ibm01142|ccsid01142|cp01142|ebcdic-dk-277+euro|ebcdic-no-277+euro|csibm01142"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01142");
    }
    for (var alias :
        "ibm01143|ccsid01143|cp01143|ebcdic-fi-278+euro|ebcdic-se-278+euro|csibm01143"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01143");
    }
    for (var alias : "ibm01144|ccsid01144|cp01144|ebcdic-it-280+euro|csibm01144".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01144");
    }
    for (var alias : "ibm01145|ccsid01145|cp01145|ebcdic-es-284+euro|csibm01145".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01145");
    }
    for (var alias : "ibm01146|ccsid01146|cp01146|ebcdic-gb-285+euro|csibm01146".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01146");
    }
    for (var alias : "ibm01147|ccsid01147|cp01147|ebcdic-fr-297+euro|csibm01147".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01147");
    }
    for (var alias :
        "ibm01148|ccsid01148|cp01148|ebcdic-international-500+euro|csibm01148".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01148");
    }
    for (var alias : "ibm01149|ccsid01149|cp01149|ebcdic-is-871+euro|csibm01149".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM01149");
    }
    // Four "ebcdic-cp-xx" aliases share IBM037. "ebcdic-cp-dk" is not among them and maps to
    // IBM277 further down, so related-looking aliases must be checked group by group before edits.
    for (var alias :
        "ibm037|cp037|ebcdic-cp-us|ebcdic-cp-ca|ebcdic-cp-wt|ebcdic-cp-nl|csibm037".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM037");
    }
    for (var alias : "ibm038|ebcdic-int|cp038|csibm038".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM038");
    }
    for (var alias : "ibm1026|cp1026|csibm1026".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM1026");
    }
    for (var alias : "ibm1047|ibm-1047|csibm1047".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM1047");
    }
    for (var alias : "ibm273|cp273|csibm273".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM273");
    }
    for (var alias : "ibm274|ebcdic-be|cp274|csibm274".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM274");
    }
    for (var alias : "ibm275|ebcdic-br|cp275|csibm275".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM275");
    }
    for (var alias : "ibm277|ebcdic-cp-dk|ebcdic-cp-no|csibm277".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM277");
    }
    for (var alias : "ibm278|cp278|ebcdic-cp-fi|ebcdic-cp-se|csibm278".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM278");
    }
    for (var alias : "ibm280|cp280|ebcdic-cp-it|csibm280".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM280");
    }
    for (var alias : "ibm281|ebcdic-jp-e|cp281|csibm281".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM281");
    }
    for (var alias : "ibm284|cp284|ebcdic-cp-es|csibm284".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM284");
    }
    for (var alias : "ibm285|cp285|ebcdic-cp-gb|csibm285".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM285");
    }
    for (var alias : "ibm290|cp290|ebcdic-jp-kana|csibm290".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM290");
    }
    for (var alias : "ibm297|cp297|ebcdic-cp-fr|csibm297".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM297");
    }
    for (var alias : "ibm420|cp420|ebcdic-cp-ar1|csibm420".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM420");
    }
    for (var alias : "ibm423|cp423|ebcdic-cp-gr|csibm423".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM423");
    }
    for (var alias : "ibm424|cp424|ebcdic-cp-he|csibm424".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM424");
    }
    // Bare digits such as "437" are valid keys because '0' to '9' lie inside the range.
    // canonical("437") returns "IBM437", and lower-casing leaves digits unchanged.
    for (var alias : "ibm437|cp437|437|cspc8codepage437".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM437");
    }
    for (var alias : "ibm500|cp500|ebcdic-cp-be|ebcdic-cp-ch|csibm500".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM500");
    }
    for (var alias : "ibm775|cp775|cspc775baltic".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM775");
    }
    for (var alias : "ibm850|cp850|850|cspc850multilingual".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM850");
    }
    for (var alias : "ibm851|cp851|851|csibm851".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM851");
    }
    for (var alias : "ibm852|cp852|852|cspcp852".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM852");
    }
    for (var alias : "ibm855|cp855|855|csibm855".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM855");
    }
    for (var alias : "ibm857|cp857|857|csibm857".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM857");
    }
    for (var alias : "ibm860|cp860|860|csibm860".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM860");
    }
    // "cp-is" is a short extra alias for IBM861. Compare "ebcdic-cp-is", which belongs to IBM871
    // below: near-identical keys can sit in separate groups with different results.
    for (var alias : "ibm861|cp861|861|cp-is|csibm861".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM861");
    }
    for (var alias : "ibm862|cp862|862|cspc862latinhebrew".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM862");
    }
    for (var alias : "ibm863|cp863|863|csibm863".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM863");
    }
    // Unlike its neighbours, IBM864 has no bare "864" key. canonical("864") returns
    // Optional.empty(), while canonical("863") and canonical("865") resolve.
    for (var alias : "ibm864|cp864|csibm864".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM864");
    }
    for (var alias : "ibm865|cp865|865|csibm865".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM865");
    }
    for (var alias : "ibm866|cp866|866|csibm866".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM866");
    }
    for (var alias : "ibm868|cp868|cp-ar|csibm868".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM868");
    }
    for (var alias : "ibm869|cp869|869|cp-gr|csibm869".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM869");
    }
    for (var alias : "ibm870|cp870|ebcdic-cp-roece|ebcdic-cp-yu|csibm870".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM870");
    }
    for (var alias : "ibm871|cp871|ebcdic-cp-is|csibm871".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM871");
    }
    for (var alias : "ibm880|cp880|ebcdic-cyrillic|csibm880".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM880");
    }
    for (var alias : "ibm891|cp891|csibm891".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM891");
    }
    for (var alias : "ibm903|cp903|csibm903".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM903");
    }
    for (var alias : "ibm904|cp904|904|csibbm904".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM904");
    }
    for (var alias : "ibm905|cp905|ebcdic-cp-tr|csibm905".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM905");
    }
    for (var alias : "ibm918|cp918|ebcdic-cp-ar2|csibm918".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IBM918");
    }
    for (var alias : "iec_p27-1|iso-ir-143|csiso143iecp271".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IEC_P27-1");
    }
    for (var alias : "inis|iso-ir-49|csiso49inis".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "INIS");
    }
    for (var alias : "inis-8|iso-ir-50|csiso50inis8".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "INIS-8");
    }
    for (var alias : "inis-cyrillic|iso-ir-51|csiso51iniscyrillic".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "INIS-cyrillic");
    }
    for (var alias : "invariant|csinvariant".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "INVARIANT");
    }
    for (var alias : "iso-10646-j-1|csunicodejapanese".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-10646-J-1");
    }
    // canonical("csUnicode") lower-cases to "csunicode" and returns "ISO-10646-UCS-2". Mixed-case
    // cs-forms resolve the same way as plain names.
    for (var alias : "iso-10646-ucs-2|csunicode".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-10646-UCS-2");
    }
    for (var alias : "iso-10646-ucs-4|csucs4".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-10646-UCS-4");
    }
    for (var alias : "iso-10646-ucs-basic|csunicodeascii".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-10646-UCS-Basic");
    }
    for (var alias : "iso-10646-utf-1|csiso10646utf1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-10646-UTF-1");
    }
    // The bare "iso-10646" key belongs to this group, not to UCS-2 or UCS-4, so
    // canonical("ISO-10646") yields "ISO-10646-Unicode-Latin1".
    for (var alias : "iso-10646-unicode-latin1|csunicodelatin1|iso-10646".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-10646-Unicode-Latin1");
    }
    for (var alias : "iso-11548-1|iso_11548-1|iso_tr_11548-1|csiso115481".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-11548-1");
    }
    for (var alias : "iso-2022-cn|csiso2022cn".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-2022-CN");
    }
    for (var alias : "iso-2022-cn-ext|csiso2022cnext".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-2022-CN-EXT");
    }
    for (var alias : "iso-2022-jp|csiso2022jp".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-2022-JP");
    }
    for (var alias : "iso-2022-jp-2|csiso2022jp2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-2022-JP-2");
    }
    for (var alias : "iso-2022-kr|csiso2022kr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-2022-KR");
    }
    // Colons (0x3A) are inside the range, so "iso_8859-1:1987" is kept. "ibm819" and "cp819" also
    // land here, so canonical("CP819") gives "ISO-8859-1". The value is the hyphenated
    // "ISO-8859-1", not the first alias.
    for (var alias :
        "iso_8859-1:1987|iso-8859-1|iso-ir-100|iso_8859-1|latin1|l1|ibm819|cp819|csisolatin1"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-1");
    }
    for (var alias : "iso-8859-1-windows-3.0-latin-1|cswindows30latin1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-8859-1-Windows-3.0-Latin-1");
    }
    for (var alias : "iso-8859-1-windows-3.1-latin-1|cswindows31latin1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-8859-1-Windows-3.1-Latin-1");
    }
    // "iso8859-10" has neither a hyphen nor an underscore after "iso", so it is not a key and
    // returns empty. Only the listed forms resolve, such as "iso-8859-10", "l6" or "latin6".
    for (var alias : "iso-8859-10|iso-ir-157|l6|iso_8859-10:1992|csisolatin6|latin6".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-10");
    }
    for (var alias : "iso-8859-13|csiso885913".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-13");
    }
    for (var alias :
        "iso-8859-14|iso-ir-199|iso_8859-14:1998|iso_8859-14|latin8|iso-celtic|l8|csiso885914"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-14");
    }
    // "latin-9" carries a hyphen, unlike "latin1" to "latin6" in other groups. canonical("latin9")
    // therefore finds no key and returns empty.
    for (var alias : "iso-8859-15|iso_8859-15|latin-9|csiso885915".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-15");
    }
    for (var alias :
        "iso-8859-16|iso-ir-226|iso_8859-16:2001|iso_8859-16|latin10|l10|csiso885916".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-16");
    }
    for (var alias :
        "iso_8859-2:1987|iso-8859-2|iso-ir-101|iso_8859-2|latin2|l2|csisolatin2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-2");
    }
    for (var alias : "iso-8859-2-windows-latin-2|cswindows31latin2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-8859-2-Windows-Latin-2");
    }
    for (var alias :
        "iso_8859-3:1988|iso-8859-3|iso-ir-109|iso_8859-3|latin3|l3|csisolatin3".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-3");
    }
    for (var alias :
        "iso_8859-4:1988|iso-8859-4|iso-ir-110|iso_8859-4|latin4|l4|csisolatin4".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-4");
    }
    for (var alias :
        "iso_8859-5:1988|iso-8859-5|iso-ir-144|iso_8859-5|cyrillic|csisolatincyrillic"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-5");
    }
    // "arabic" and "asmo-708" resolve here to ISO-8859-6. "asmo_449" above is separate: it has an
    // underscore and its own canonical name.
    for (var alias :
        "iso_8859-6:1987|iso-8859-6|iso-ir-127|iso_8859-6|ecma-114|asmo-708|arabic|csisolatinarabic"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-6");
    }
    // The -E and -I variants are distinct canonical names with their own keys.
    // canonical("iso-8859-6-i") returns "ISO-8859-6-I" and never falls back to "ISO-8859-6".
    for (var alias : "iso_8859-6-e|iso-8859-6-e|csiso88596e".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-6-E");
    }
    for (var alias : "iso_8859-6-i|iso-8859-6-i|csiso88596i".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-6-I");
    }
    // Both "greek" and "greek8" map to ISO-8859-7. "greek7" and "greek7-old" below form separate
    // groups with lower-case canonical names.
    for (var alias :
        "iso_8859-7:1987|iso-8859-7|iso-ir-126|iso_8859-7|elot_928|ecma-118|greek|greek8|csisolatingreek"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-7");
    }
    for (var alias :
        "iso_8859-8:1988|iso-8859-8|iso-ir-138|iso_8859-8|hebrew|csisolatinhebrew".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-8");
    }
    for (var alias : "iso_8859-8-e|iso-8859-8-e|csiso88598e".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-8-E");
    }
    for (var alias : "iso_8859-8-i|iso-8859-8-i|csiso88598i".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-8-I");
    }
    for (var alias :
        "iso_8859-9:1989|iso-8859-9|iso-ir-148|iso_8859-9|latin5|l5|csisolatin5".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO-8859-9");
    }
    for (var alias : "iso-8859-9-windows-latin-5|cswindows31latin5".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-8859-9-Windows-Latin-5");
    }
    for (var alias : "iso-unicode-ibm-1261|csunicodeibm1261".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-Unicode-IBM-1261");
    }
    for (var alias : "iso-unicode-ibm-1264|csunicodeibm1264".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-Unicode-IBM-1264");
    }
    for (var alias : "iso-unicode-ibm-1265|csunicodeibm1265".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-Unicode-IBM-1265");
    }
    for (var alias : "iso-unicode-ibm-1268|csunicodeibm1268".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-Unicode-IBM-1268");
    }
    for (var alias : "iso-unicode-ibm-1276|csunicodeibm1276".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO-Unicode-IBM-1276");
    }
    for (var alias : "iso_10367-box|iso-ir-155|csiso10367box".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_10367-box");
    }
    for (var alias : "iso_2033-1983|iso-ir-98|e13b|csiso2033".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_2033-1983");
    }
    for (var alias : "iso_5427|iso-ir-37|csiso5427cyrillic".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_5427");
    }
    for (var alias : "iso_5427:1981|iso-ir-54|iso5427cyrillic1981|csiso54271981".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_5427:1981");
    }
    for (var alias : "iso_5428:1980|iso-ir-55|csiso5428greek".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_5428:1980");
    }
    for (var alias : "iso_646.basic:1983|ref|csiso646basic1983".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "ISO_646.basic:1983");
    }
    for (var alias : "iso_646.irv:1983|iso-ir-2|irv|csiso2intlrefversion".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_646.irv:1983");
    }
    for (var alias : "iso_6937-2-25|iso-ir-152|csiso6937add".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_6937-2-25");
    }
    for (var alias : "iso_6937-2-add|iso-ir-142|csisotextcomm".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_6937-2-add");
    }
    for (var alias : "iso_8859-supp|iso-ir-154|latin1-2-5|csiso8859supp".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "ISO_8859-supp");
    }
    for (var alias : "it|iso-ir-15|iso646-it|csiso15italian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "IT");
    }
    // "katakana" and "x0201-7" resolve to JIS_C6220-1969-jp. "x0201" without the suffix resolves
    // to JIS_X0201 further down, so a suffix on an exact key selects a different entry.
    for (var alias :
        "jis_c6220-1969-jp|jis_c6220-1969|iso-ir-13|katakana|x0201-7|csiso13jisc6220jp"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6220-1969-jp");
    }
    // "jp" resolves to this ro variant, not to Shift_JIS or EUC-JP. The same holds for
    // "iso646-jp".
    for (var alias : "jis_c6220-1969-ro|iso-ir-14|jp|iso646-jp|csiso14jisc6220ro".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6220-1969-ro");
    }
    for (var alias : "jis_c6226-1978|iso-ir-42|csiso42jisc62261978".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6226-1978");
    }
    for (var alias : "jis_c6226-1983|iso-ir-87|x0208|jis_x0208-1983|csiso87jisx0208".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6226-1983");
    }
    for (var alias : "jis_c6229-1984-a|iso-ir-91|jp-ocr-a|csiso91jisc62291984a".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6229-1984-a");
    }
    for (var alias :
        "jis_c6229-1984-b|iso-ir-92|iso646-jp-ocr-b|jp-ocr-b|csiso92jisc62991984b".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6229-1984-b");
    }
    for (var alias :
        "jis_c6229-1984-b-add|iso-ir-93|jp-ocr-b-add|csiso93jis62291984badd".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "JIS_C6229-1984-b-add");
    }
    for (var alias : "jis_c6229-1984-hand|iso-ir-94|jp-ocr-hand|csiso94jis62291984hand".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "JIS_C6229-1984-hand");
    }
    for (var alias :
        "jis_c6229-1984-hand-add|iso-ir-95|jp-ocr-hand-add|csiso95jis62291984handadd".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "JIS_C6229-1984-hand-add");
    }
    for (var alias : "jis_c6229-1984-kana|iso-ir-96|csiso96jisc62291984kana".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_C6229-1984-kana");
    }
    for (var alias : "jis_encoding|csjisencoding".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_Encoding");
    }
    for (var alias : "jis_x0201|x0201|cshalfwidthkatakana".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_X0201");
    }
    for (var alias : "jis_x0212-1990|x0212|iso-ir-159|csiso159jisx02121990".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JIS_X0212-1990");
    }
    for (var alias : "jus_i.b1.002|iso-ir-141|iso646-yu|js|yu|csiso141jusib1002".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JUS_I.B1.002");
    }
    for (var alias : "jus_i.b1.003-mac|macedonian|iso-ir-147|csiso147macedonian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JUS_I.B1.003-mac");
    }
    for (var alias : "jus_i.b1.003-serb|iso-ir-146|serbian|csiso146serbian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "JUS_I.B1.003-serb");
    }
    for (var alias : "koi7-switched|cskoi7switched".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KOI7-switched");
    }
    for (var alias : "koi8-r|cskoi8r".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KOI8-R");
    }
    for (var alias : "koi8-u|cskoi8u".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KOI8-U");
    }
    for (var alias : "ksc5636|iso646-kr|csksc5636".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KSC5636");
    }
    // "korean" and both ks_c_5601 year forms map to KS_C_5601-1987, which is separate from the
    // EUC-KR group above.
    for (var alias :
        "ks_c_5601-1987|iso-ir-149|ks_c_5601-1989|ksc_5601|korean|csksc56011987".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KS_C_5601-1987");
    }
    for (var alias : "kz-1048|strk1048-2002|rk1048|cskz1048".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "KZ-1048");
    }
    for (var alias : "latin-greek-1|iso-ir-27|csiso27latingreek1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Latin-greek-1");
    }
    for (var alias : "mnem|csmnem".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "MNEM");
    }
    for (var alias : "mnemonic|csmnemonic".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "MNEMONIC");
    }
    for (var alias : "msz_7795.3|iso-ir-86|iso646-hu|hu|csiso86hungarian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "MSZ_7795.3");
    }
    for (var alias : "microsoft-publishing|csmicrosoftpublishing".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Microsoft-Publishing");
    }
    for (var alias : "nats-dano|iso-ir-9-1|csnatsdano".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NATS-DANO");
    }
    for (var alias : "nats-dano-add|iso-ir-9-2|csnatsdanoadd".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NATS-DANO-ADD");
    }
    for (var alias : "nats-sefi|iso-ir-8-1|csnatssefi".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NATS-SEFI");
    }
    for (var alias : "nats-sefi-add|iso-ir-8-2|csnatssefiadd".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NATS-SEFI-ADD");
    }
    for (var alias : "nc_nc00-10:81|cuba|iso-ir-151|iso646-cu|csiso151cuba".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NC_NC00-10:81");
    }
    for (var alias : "nf_z_62-010|iso-ir-69|iso646-fr|fr|csiso69french".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NF_Z_62-010");
    }
    // '(' (0x28) and ')' (0x29) lie inside the range, so "nf_z_62-010_(1973)" is stored whole. The
    // canonical value repeats the parentheses.
    for (var alias : "nf_z_62-010_(1973)|iso-ir-25|iso646-fr1|csiso25french".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NF_Z_62-010_(1973)");
    }
    for (var alias :
        "ns_4551-1|iso-ir-60|iso646-no|no|csiso60danishnorwegian|csiso60norwegian1"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NS_4551-1");
    }
    for (var alias : "ns_4551-2|iso646-no2|iso-ir-61|no2|csiso61norwegian2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "NS_4551-2");
    }
    for (var alias : "osd_ebcdic_df03_irv|csosdebcdicdf03irv".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "OSD_EBCDIC_DF03_IRV");
    }
    for (var alias : "osd_ebcdic_df04_1|csosdebcdicdf041".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "OSD_EBCDIC_DF04_1");
    }
    for (var alias : "osd_ebcdic_df04_15|csosdebcdicdf0415".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "OSD_EBCDIC_DF04_15");
    }
    for (var alias : "pc8-danish-norwegian|cspc8danishnorwegian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "PC8-Danish-Norwegian");
    }
    for (var alias : "pc8-turkish|cspc8turkish".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "PC8-Turkish");
    }
    for (var alias : "pt|iso-ir-16|iso646-pt|csiso16portuguese".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "PT");
    }
    for (var alias : "pt2|iso-ir-84|iso646-pt2|csiso84portuguese2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "PT2");
    }
    // "cp154", "pt154" and "cyrillic-asian" all return "PTCP154". The canonical name itself is
    // also a key, through "ptcp154".
    for (var alias : "ptcp154|csptcp154|pt154|cp154|cyrillic-asian".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "PTCP154");
    }
    for (var alias : "scsu|csscsu".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "SCSU");
    }
    // "fi" and "se" both map to SEN_850200_B, while "se2" maps to SEN_850200_C in the next group.
    for (var alias : "sen_850200_b|iso-ir-10|fi|iso646-fi|iso646-se|se|csiso10swedish".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "SEN_850200_B");
    }
    for (var alias : "sen_850200_c|iso-ir-11|iso646-se2|se2|csiso11swedishfornames".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "SEN_850200_C");
    }
    // "ms_kanji" resolves to Shift_JIS. "windows-31j" is a separate group further down with
    // canonical "Windows-31J".
    for (var alias : "shift_jis|ms_kanji|csshiftjis".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Shift_JIS");
    }
    for (var alias : "t.101-g2|iso-ir-128|csiso128t101g2".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "T.101-G2");
    }
    for (var alias : "t.61-7bit|iso-ir-102|csiso102t617bit".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "T.61-7bit");
    }
    for (var alias : "t.61-8bit|t.61|iso-ir-103|csiso103t618bit".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "T.61-8bit");
    }
    // "iso-8859-11" sits in this group, so canonical("ISO-8859-11") returns "TIS-620" rather than
    // an ISO-8859-11 spelling.
    for (var alias : "tis-620|cstis620|iso-8859-11".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "TIS-620");
    }
    for (var alias : "tscii|cstscii".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "TSCII");
    }
    for (var alias : "unicode-1-1|csunicode11".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UNICODE-1-1");
    }
    for (var alias : "unicode-1-1-utf-7|csunicode11utf7".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UNICODE-1-1-UTF-7");
    }
    for (var alias : "unknown-8bit|csunknown8bit".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UNKNOWN-8BIT");
    }
    // "ibm367", "cp367" and "us" all resolve to US-ASCII. The bare word "ascii" is not a key, so
    // canonical("ASCII") returns empty, while canonical("csASCII") resolves.
    for (var alias :
        "us-ascii|iso-ir-6|ansi_x3.4-1968|ansi_x3.4-1986|iso_646.irv:1991|iso646-us|us|ibm367|cp367|csascii"
            .split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "US-ASCII");
    }
    // UTF-16 and its byte-order variants are separate keys, so "utf-16be" never folds into
    // "utf-16". The unhyphenated "utf16" is not a key.
    for (var alias : "utf-16|csutf16".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-16");
    }
    for (var alias : "utf-16be|csutf16be".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-16BE");
    }
    for (var alias : "utf-16le|csutf16le".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-16LE");
    }
    for (var alias : "utf-32|csutf32".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-32");
    }
    for (var alias : "utf-32be|csutf32be".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-32BE");
    }
    for (var alias : "utf-32le|csutf32le".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-32LE");
    }
    for (var alias : "utf-7|csutf7".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-7");
    }
    for (var alias : "utf-7-imap|csutf7imap".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-7-IMAP");
    }
    // canonical("UTF-8") returns "UTF-8" and canonical("csUTF8") returns the same.
    // canonical("utf8") and canonical(" utf-8") both return empty, because no trimming or hyphen
    // insertion happens.
    for (var alias : "utf-8|csutf8".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "UTF-8");
    }
    for (var alias : "viqr|csviqr".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "VIQR");
    }
    for (var alias : "viscii|csviscii".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "VISCII");
    }
    for (var alias : "ventura-international|csventurainternational".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~'))
        names.put(alias, "Ventura-International");
    }
    for (var alias : "ventura-math|csventuramath".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Ventura-Math");
    }
    for (var alias : "ventura-us|csventuraus".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Ventura-US");
    }
    for (var alias : "windows-31j|cswindows31j".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "Windows-31J");
    }
    // Some canonical names are lower-case or mixed, such as "dk-us", "greek-ccitt" and
    // "windows-1252", and canonical returns them in that case. Callers comparing results should
    // not assume upper case.
    for (var alias : "dk-us|csdkus".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "dk-us");
    }
    // Both "csiso150" and "csiso150greekccitt" map to greek-ccitt. Many cs-forms can share one
    // value.
    for (var alias : "greek-ccitt|iso-ir-150|csiso150|csiso150greekccitt".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "greek-ccitt");
    }
    for (var alias : "greek7|iso-ir-88|csiso88greek7".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "greek7");
    }
    for (var alias : "greek7-old|iso-ir-18|csiso18greek7old".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "greek7-old");
    }
    // "r8" and "roman8" resolve to "hp-roman8". The value is lower-case, matching its own key
    // exactly.
    for (var alias : "hp-roman8|roman8|r8|cshproman8".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "hp-roman8");
    }
    for (var alias : "iso-ir-90|csiso90".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "iso-ir-90");
    }
    for (var alias : "latin-greek|iso-ir-19|csiso19latingreek".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "latin-greek");
    }
    for (var alias : "latin-lap|lap|iso-ir-158|csiso158lap".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "latin-lap");
    }
    // canonical("MAC") returns "macintosh". Three-letter keys like this match only the whole
    // input, never a prefix of a longer label.
    for (var alias : "macintosh|mac|csmacintosh".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "macintosh");
    }
    for (var alias : "us-dk|csusdk".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "us-dk");
    }
    for (var alias : "videotex-suppl|iso-ir-70|csiso70videotexsupp1".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "videotex-suppl");
    }
    // The windows-125x groups each hold only the name and its cs form. "cp1252" is not a key, so
    // canonical("cp1252") returns empty, even though IBM-style cpNNN keys such as "cp850" resolve.
    for (var alias : "windows-1250|cswindows1250".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1250");
    }
    for (var alias : "windows-1251|cswindows1251".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1251");
    }
    for (var alias : "windows-1252|cswindows1252".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1252");
    }
    for (var alias : "windows-1253|cswindows1253".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1253");
    }
    for (var alias : "windows-1254|cswindows1254".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1254");
    }
    for (var alias : "windows-1255|cswindows1255".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1255");
    }
    for (var alias : "windows-1256|cswindows1256".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1256");
    }
    for (var alias : "windows-1257|cswindows1257".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1257");
    }
    for (var alias : "windows-1258|cswindows1258".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-1258");
    }
    // This is the last group; after it, names holds every accepted alias from all the loops above.
    for (var alias : "windows-874|cswindows874".split("\\|")) {
      if (alias.chars().allMatch(c -> c >= '!' && c <= '~')) names.put(alias, "windows-874");
    }
    // Map.copyOf returns an unmodifiable map that rejects null keys and values. None occur here,
    // because every key and value comes from a literal. Any mutation of NAMES would throw
    // UnsupportedOperationException, so the table changes only by editing names().
    return Map.copyOf(names);
  }

  /**
   * name must be non-null: a null argument throws NullPointerException from toLowerCase before the
   * map is read. A result is present only when the lower-cased input equals a stored alias
   * exactly; whitespace, underscores and hyphens are compared as they are.
   */
  static Optional<String> canonical(String name) {
    // Locale.ROOT keeps the lower-casing independent of the default locale; under a Turkish
    // default, "IBM437".toLowerCase() would produce a dotless i and miss the "ibm437" key.
    // Optional.ofNullable turns the map's null for an absent key into Optional.empty(). For
    // example, "Latin2" becomes "latin2" and returns Optional.of("ISO-8859-2").
    return Optional.ofNullable(NAMES.get(name.toLowerCase(Locale.ROOT)));
  }

  /**
   * Private and empty, so no instance can be created from outside; all access goes through the
   * static canonical method.
   */
  private CharacterSets() {}
}
