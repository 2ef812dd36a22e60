/*
 * Caches form definitions and lookup lists built from in-memory table rows, where every table and
 * column key is wrapped in backquotes. fetchFormReports and fetchFormSubj filter rows into
 * QuestionField objects sorted by their order value, and fetchFormSubj also stores the result in
 * its subject slot through addSubjForms. getFormFields and getSubjFields read those per-type and
 * per-part slots back. The autocomplete methods fill their pair lists from tableData on first use,
 * sort them case-insensitively and return at most ten matches. setTableData has to run before any
 * reading method, because the lazy caches are filled from tableData only while they are empty and
 * are never cleared.
 */
package elvitia.report_utilities;

import elvitia.lang.AutoComp;
import elvitia.model.PageForm;
import elvitia.model.QuestionField;
import elvitia.statics.DBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class Forms {
    /**
     * Four slots, reached as form_type - 1, so only form types 1 to 4 are valid; any other value
     * throws IndexOutOfBoundsException.
     */
    static final List<List<PageForm>> formList = new ArrayList<>(
            List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
    /**
     * Ten slots, reached as form_part - 1, so subject parts run from 1 to 10; a slot that was
     * never set is an empty list.
     */
    static final List<List<QuestionField>> subjList = new ArrayList<>(
            List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>()));
    /**
     * Each lookup list holds (name, id) pairs sorted by name ignoring case, and is filled on the
     * first lookup that finds it empty.
     */
    static final List<Pair<String, String>> time_zones = new ArrayList<>();
    static final List<Pair<String, String>> vcurrencies = new ArrayList<>();
    static final List<Pair<String, String>> dispositions2 = new ArrayList<>();
    static final List<Pair<String, String>> occupations = new ArrayList<>();
    /**
     * Unlike the other lists, states pairs each name with its country_id instead of its id, so
     * FinOptionState can filter by country.
     */
    static final List<Pair<String, String>> states = new ArrayList<>();
    static final List<Pair<String, String>> countries = new ArrayList<>();
    static final List<Pair<String, String>> currencies = new ArrayList<>();
    static final List<Pair<String, String>> identifiers = new ArrayList<>();
    static final List<Pair<String, String>> en_identifiers = new ArrayList<>();
    static final List<Pair<String, String>> relationships = new ArrayList<>();
    static final List<Pair<String, String>> relationships_eftr = new ArrayList<>();
    static final List<Pair<String, String>> accounttypes = new ArrayList<>();
    static final List<Pair<String, String>> transactionmethods = new ArrayList<>();
    static final List<Pair<String, String>> dev_type = new ArrayList<>();
    static final List<Pair<String, String>> structure_type = new ArrayList<>();
    static final List<Pair<String, String>> banks = new ArrayList<>();
    static final List<Pair<String, String>> forex = new ArrayList<>();
    /**
     * Maps a form part id to its name; filled in one pass by getH1Title.
     */
    static final Map<Integer, String> h1Title = new HashMap<>();
    /**
     * Rows per table: the key is a backquoted table name and each row maps backquoted column names
     * to string values; null until setTableData runs.
     */
    static Map<String, List<Map<String, String>>> tableData;
    /**
     * Memo for getOptions, keyed by the plain table name without backquotes.
     */
    static final Map<String, List<String>> options = new HashMap<>();


    /**
     * Scans the PageForms added for this type and returns getCopyFields of the first one whose
     * part matches, so with duplicate parts the earliest addForm wins; with no match a new empty
     * list is returned. Example: form_type 2 searches formList index 1.
     */
    public static List<QuestionField> getFormFields(int form_type, int form_part) {
        List<PageForm> form = formList.get(form_type - 1);
        for (PageForm pageForm:form) {
            if (form_part == pageForm.getForm_part())
                return pageForm.getCopyFields();
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new list with every cached subject field passed through deepCopy, so the caller
     * gets its own list rather than the cached one.
     */
    public static List<QuestionField> getSubjFields(int form_part) {
        List<QuestionField> fieldList = new ArrayList<>();
        for(QuestionField field : subjList.get(form_part - 1)) {
            fieldList.add(field.deepCopy());
        }
        return fieldList;
    }

    /**
     * Appends rather than replaces, so adding the same form part twice leaves the first one
     * visible to getFormFields.
     */
    public static void addForm(int form_type, PageForm pageForm) {
        formList.get(form_type - 1).add(pageForm.deepCopy());
    }

    /**
     * Returns the cached list object itself on later calls, so changes a caller makes to it show
     * up in every later result. A table with no rows caches an empty list, which is non-null and
     * so is not rebuilt. A name with no table in tableData gives a null row list, and the loop
     * then throws NullPointerException.
     */
    public static List<String> getOptions(String name) {
        if (options.get(name) != null)
            return options.get(name);
        List<String> names = new ArrayList<>();
        // The plain name is wrapped in backquotes to match tableData keys, e.g. "banks" becomes
        // "`banks`".
        List<Map<String, String>> data = Forms.tableData.get("`"+name+"`");
        for (var column : data) {
            names.add(column.get(DBHandler.name_field));
        }
        options.put(name, names);
        return names;
    }

    /**
     * Replaces the whole slot with deep copies of the given fields. Any exception, including an
     * out-of-range form_part, is printed and leaves the slot as it was, because the set happens
     * only after every copy succeeds.
     */
    public static void addSubjForms(List<QuestionField> fieldList, int form_part) {
        try {
            List<QuestionField> new_fieldList = new ArrayList<>();
            for (QuestionField field: fieldList) {
                new_fieldList.add(field.deepCopy());
            }
            subjList.set(form_part - 1, new_fieldList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the reference only; lists, h1Title and options already filled keep their old
     * contents.
     */
    public static void setTableData(Map<String, List<Map<String, String>>> tableData) {
        Forms.tableData = tableData;
    }

    /**
     * Appends matching rows of the forms table to the caller's list, without clearing it first,
     * and then sorts the whole list. Matching compares strings, so report_version 3 matches "3"
     * but not "03". A numeric column that is missing or not a number makes Integer.parseInt throw
     * NumberFormatException partway through, leaving the rows added so far in the list.
     */
    public static void fetchFormReports(List<QuestionField> questionFieldList, int form_type, int form_part, int report_version) {
        String version = ""+report_version, formPart = ""+form_part, formType = ""+form_type;
        List<Map<String, String>> columns = tableData.get("`"+DBHandler.forms+"`");
        QuestionField field;

        for (var column : columns) {
            // All three columns must match. A row that lacks one of them makes equals run on null
            // and throw NullPointerException.
            if (column.get("`Version`").equals(version) &&
                column.get("`formtype_id`").equals(formType) &&
                column.get("`formpart_id`").equals(formPart)
            ) {
                field= new QuestionField(
                        Integer.parseInt(column.get("`id`")),
                        column.get("`question`"),
                        column.get("`hint`"),
                        column.get("`options`"),
                        column.get("`label`"),
                        Integer.parseInt(column.get("`formpart_id`")),
                        Integer.parseInt(column.get("`Mandatory`")),
                        Integer.parseInt(column.get("`type`")),
                        Integer.parseInt(column.get("`Fintrac`"))
                );

                // Only report fields get collapse; fetchFormSubj never sets it.
                field.setCollapse(Integer.parseInt(column.get("`collapse`")));
                field.setMax_char(Integer.parseInt(column.get("`max_char`")));
                field.setOrder(Integer.parseInt(column.get("`order`")));
                questionFieldList.add(field);
            }
        }

        // Ascending by order, the same result as Integer.compare. Ties return 0, so the stable
        // List.sort keeps rows with equal order in the order they were added.
        questionFieldList.sort((o1, o2) -> {
            if (o1.getOrder() > o2.getOrder())
                return 1;
            if (o1.getOrder() < o2.getOrder())
                return -1;
            return 0;
        });
    }

    /**
     * Filters the subject-form table on formpart_id alone, with no version or type. This table
     * spells the column `fintrac` in lower case, where the forms table uses `Fintrac`.
     */
    public static void fetchFormSubj(List<QuestionField> questionFieldList, int form_part) {
        String formPart = ""+form_part;
        List<Map<String, String>> columns = tableData.get("`"+DBHandler.subj_forms+"`");
        QuestionField field;
        for (var column : columns) {
            if (column.get("`formpart_id`").equals(formPart)) {
                try {
                    // Parses fintrac once before the constructor, so a bad value surfaces as a
                    // RuntimeException wrapping the NumberFormatException; the result is discarded
                    // and parsed again below.
                    Integer.parseInt(column.get("`fintrac`"));
                } catch (NumberFormatException e) {
                    throw new RuntimeException(e);
                }
                field = new QuestionField(
                        Integer.parseInt(column.get("`id`")),
                        column.get("`question`"),
                        column.get("`hint`"),
                        column.get("`options`"),
                        column.get("`label`"),
                        Integer.parseInt(column.get("`formpart_id`")),
                        Integer.parseInt(column.get("`Mandatory`")),
                        Integer.parseInt(column.get("`type`")),
                        Integer.parseInt(column.get("`fintrac`")));

                field.setMax_char(Integer.parseInt(column.get("`max_char`")));
                field.setOrder(Integer.parseInt(column.get("`order`")));
                questionFieldList.add(field);
            }
        }
        questionFieldList.sort((o1, o2) -> {
            if (o1.getOrder() > o2.getOrder())
                return 1;
            if (o1.getOrder() < o2.getOrder())
                return -1;
            return 0;
        });
        // Stores the whole sorted list, including any fields the caller passed in, as the new
        // subject slot. getSubjFields then returns copies of exactly these fields.
        addSubjForms(questionFieldList, form_part);
    }

    /**
     * Substring match on lower-cased names, where the other lookups match prefixes only. An empty
     * name matches every non-empty key, giving the first ten alphabetically. An unknown table_name
     * gives an empty list. Each AutoComp receives the id first and the name second.
     */
    public static List<AutoComp> FinOption1(String table_name, String name) {
        name = name.toLowerCase();
        List<AutoComp> nameList = new ArrayList<>();
        int limit = 10;
        switch (table_name) {

            case "timezones" -> {
                // The list is filled only while empty, so a table with zero rows is re-read on
                // every call, and a table missing from tableData throws NullPointerException here.
                if (time_zones.isEmpty()) {
                    List<Map<String, String>> columns = tableData.get("`timezones`");
                    for (var column : columns) {
                        time_zones.add(new Pair<>(column.get(DBHandler.name_field), column.get("`id`")));
                    }
                    // Case-insensitive order puts "alpha" before "Beta"; matches therefore come
                    // out alphabetically and the ten-item cap keeps the earliest.
                    time_zones.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
                }

                for (var pair : time_zones) {
                    // Empty names are skipped even though contains("") would match them.
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().contains(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        // limit starts at 10 and is decremented per match, so the tenth match
                        // brings it to 0 and ends the scan.
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "virtualcurrencies" -> {
                if (vcurrencies.isEmpty()) {
                    List<Map<String, String>> columns = tableData.get("`virtualcurrencies`");
                    for (var column : columns) {
                        vcurrencies.add(new Pair<>(column.get(DBHandler.name_field), column.get("`id`")));
                    }
                    vcurrencies.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
                }

                for (var pair : vcurrencies) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().contains(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "dispositions2" -> {
                if (dispositions2.isEmpty()) {
                    List<Map<String, String>> columns = tableData.get("`dispositions2`");
                    for (var column : columns) {
                        dispositions2.add(new Pair<>(column.get(DBHandler.name_field), column.get("`id`")));
                    }
                    dispositions2.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
                }

                for (var pair : dispositions2) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().contains(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "occupations" -> {
                if (occupations.isEmpty()) {
                    List<Map<String, String>> columns = tableData.get("`occupations`");
                    for (var column : columns) {
                        occupations.add(new Pair<>(column.get(DBHandler.name_field), column.get("`id`")));
                    }

                    occupations.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
                }

                for (var pair : occupations) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().contains(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }
        }

        return nameList;
    }

    /**
     * An empty country_id returns an empty list before any loading. Otherwise a state qualifies
     * only if its stored country_id equals the argument, ignoring case, and its name starts with
     * the typed text. The AutoComp id is empty because the pair value is the country, not the
     * state.
     */
    public static List<AutoComp> FinOptionState(String name, String country_id) {
        if (country_id.isEmpty())
            return new ArrayList<>();

        name = name.toLowerCase();
        List<AutoComp> nameList = new ArrayList<>();
        int limit = 10;

        if (states.isEmpty()) {
            List<Map<String, String>> columns = tableData.get("`states`");
            for (var column : columns) {
                states.add(new Pair<>(column.get(DBHandler.name_field), column.get("`country_id`")));
            }
            states.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
        }

        for (var pair : states) {
            if (pair.getValue().equalsIgnoreCase(country_id) &&
                    !pair.getKey().isEmpty() &&
                    pair.getKey().toLowerCase().startsWith(name)
            ) {
                nameList.add(new AutoComp("", pair.getKey()));
                if (--limit == 0)
                    break;
            }
        }
        return nameList;
    }

    /**
     * Prefix match against country names, returning up to ten AutoComp(id, name) entries in
     * alphabetical order.
     */
    public static List<AutoComp> FinOptionCountries(String name) {
        name = name.toLowerCase();
        List<AutoComp> nameList = new ArrayList<>();
        int limit = 10;

        if (countries.isEmpty()) {
            List<Map<String, String>> columns = tableData.get("`countries`");
            for (var column : columns) {
                countries.add(new Pair<>(column.get(DBHandler.name_field), column.get("`id`")));
            }
            countries.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
        }

        for (var pair : countries) {
            if (!pair.getKey().isEmpty() &&
                    pair.getKey().toLowerCase().startsWith(name)
            ) {
                nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                if (--limit == 0)
                    break;
            }
        }

        return nameList;
    }

    /**
     * Takes name first and table second, the reverse of FinOption1. Each case fills its list
     * through fillArrays and then keeps up to ten names that start with the typed text; an unknown
     * table_name yields an empty list.
     */
    public static List<AutoComp> FinOptionOthers(String name, String table_name) {
        name = name.toLowerCase();
        List<AutoComp> nameList = new ArrayList<>();
        int limit = 10;

        switch (table_name) {
            case "currencies" -> {
                if (currencies.isEmpty())
                    fillArrays(currencies, "`currencies`", DBHandler.name_field);

                for (var pair : currencies) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "identifiers" -> {
                if (identifiers.isEmpty())
                    fillArrays(identifiers, "`identifiers`", DBHandler.name_field);

                for (var pair : identifiers) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "en_identifiers" -> {
                if (en_identifiers.isEmpty())
                    fillArrays(en_identifiers, "`en_identifiers`", DBHandler.name_field);

                for (var pair : en_identifiers) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "relationships" -> {
                if (relationships.isEmpty())
                    fillArrays(relationships, "`relationships`", DBHandler.name_field);

                for (var pair : relationships) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "relationships_eftr" -> {
                if (relationships_eftr.isEmpty())
                    fillArrays(relationships_eftr, "`relationships_eftr`", DBHandler.name_field);

                for (var pair : relationships_eftr) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "accounttypes" -> {
                if (accounttypes.isEmpty())
                    fillArrays(accounttypes, "`accounttypes`", DBHandler.name_field);

                for (var pair : accounttypes) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "transactionmethods" -> {
                if (transactionmethods.isEmpty())
                    fillArrays(transactionmethods, "`transactionmethods`", DBHandler.name_field);

                for (var pair : transactionmethods) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "dev_type" -> {
                if (dev_type.isEmpty())
                    fillArrays(dev_type, "`dev_type`", DBHandler.name_field);

                for (var pair : dev_type) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "structure_type" -> {
                if (structure_type.isEmpty())
                    fillArrays(structure_type, "`structure_type`", DBHandler.name_field);

                for (var pair : structure_type) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "banks" -> {
                // banks and forex read their names from the literal `name` column instead of
                // DBHandler.name_field.
                if (banks.isEmpty())
                    fillArrays(banks, "`banks`", "`name`");

                for (var pair : banks) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }

            case "forex" -> {
                if (forex.isEmpty())
                    fillArrays(forex, "`forex`", "`name`");

                for (var pair : forex) {
                    if (!pair.getKey().isEmpty() &&
                            pair.getKey().toLowerCase().startsWith(name)
                    ) {
                        nameList.add(new AutoComp(pair.getValue(), pair.getKey()));
                        if (--limit == 0)
                            break;
                    }
                }
            }
        }
        return nameList;
    }

    /**
     * Builds the id-to-name map on first use and returns null for an unknown id. When two rows
     * share an id, put keeps the later row's name.
     */
    public static String getH1Title(int id) {
        if (h1Title.isEmpty()) {
            List<Map<String, String>> columns = tableData.get("`formparts`");
            for (var column : columns) {
                h1Title.put(Integer.parseInt(column.get("`id`")), column.get(DBHandler.name_field));
            }
        }
        return h1Title.get(id);
    }

    /**
     * Appends (name, id) pairs without clearing the list, then sorts the whole list; callers
     * invoke it only when the list is empty, so a second call on a filled list would duplicate
     * every entry. column_name picks which column supplies the name.
     */
    public static void fillArrays(List<Pair<String, String>> list, String table_name, String column_name) {
        List<Map<String, String>> columns = tableData.get(table_name);
        for (var column : columns) {
            list.add(new Pair<>(column.get(column_name), column.get("`id`")));
        }

        list.sort((pair1, pair2) -> pair1.getKey().compareToIgnoreCase(pair2.getKey()));
    }
}
