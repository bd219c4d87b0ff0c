/*
 * Holds the repository resolver and two in-memory config tables that SyncSetUp fills from JSON
 * array files. Subclasses supply the source through SyncLoadConfigFile and the split-file fetch
 * through SyncCheckOrCreateSplitFile. SyncSetUp loads check_variable.json into CheckVarTable keyed
 * by id, then check_data_hash.json into CheckDataHashTable keyed by pathname. Each array element
 * is turned into its record type with Gson. SyncSetUp must run before any split-file check,
 * because that check reads CheckDataHashTable.
 */
package com.telvetro.hotgo;

import com.telvetro.jean.Do;
import com.telvetro.jean.ParseMalformationException;
import com.telvetro.jean.StringHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Config
 * 配置表。包含：块blockhash
 *
 */
abstract class HotGoConfigAbstract {
    private static final String TAG = HotGoConfigAbstract.class.getSimpleName();
    /**
     * 仓库解析器
     */
    private HotGoResolverAbstract resolver;

    /**
     * 获取仓库解析器
     *
     * @return 仓库解析器
     */
    protected HotGoResolverAbstract getResolver() {
        return resolver;
    }

    protected HotGoConfigAbstract(HotGoResolverAbstract repoResolver) {
        super();

        // Stored as given, with no null check. Every URL and directory built by the subclasses
        // comes from this resolver.
        this.resolver = repoResolver;
    }

    /**
     * 下载配置表文件
     *
     * @param strConfigFilePathName 配置表文件名
     */
    abstract void SyncLoadConfigFile(String strConfigFilePathName, Do.V1<String> doAction);

    /**
     * if this repository must have split file
     */
    protected abstract boolean IsMustHasSplitFile();

    /**
     * if has .patch file
     */
    protected abstract boolean HasPatchFile();

    //region Config Map
    public HashMap<String, CheckVarItem> CheckVarTable = new HashMap<>();
    /**
     * Public and filled in place. SyncSetUp never clears either table, so calling it again adds to
     * or overwrites earlier entries.
     */
    public HashMap<String, CheckHashItem> CheckDataHashTable = new HashMap<>();
    //endregion

    /**
     * 检查切割文件版本，并按需下载
     *
     * @param strSplitFileIdentifyKey       切割文件业务主键
     * @param startCallback                 开始回调
     * @param finishedCallback              完成回调
     * @param performRetryWarningCountDelta 发生重试时回调
     */
    abstract void SyncCheckOrCreateSplitFile(String strSplitFileIdentifyKey, Do.V1<CheckHashItem> startCallback, Do.V1<CheckHashItem> finishedCallback, Do.V1<Integer> performRetryWarningCountDelta);

    /**
     * 设置配置表
     */
    public void SyncSetUp(//
    ) {
        //region setup RepoConfig's Map
        List<LoadTableParam> list = Arrays.asList(

                new LoadTableParam<CheckVarItem>(HotGoConst.REPO_CHECK_VAR_FILE_NAME, CheckVarItem.class, CheckVarTable, new Do.V2<HashMap<String, CheckVarItem>, CheckVarItem>() {
                    @Override
                    public void Do(HashMap<String, CheckVarItem> table, CheckVarItem rec) {
                        // Keyed by id. If two records share an id, the later one in the array
                        // replaces the earlier one.
                        table.put(rec.id, rec);
                    }
                })

                , new LoadTableParam<CheckHashItem>(HotGoConst.REPO_CHECK_DATA_HASH_FILE_NAME, CheckHashItem.class, CheckDataHashTable, new Do.V2<HashMap<String, CheckHashItem>, CheckHashItem>() {
                    @Override
                    public void Do(HashMap<String, CheckHashItem> table, CheckHashItem rec) {
                        // Keyed by pathname, so the key passed to SyncCheckOrCreateSplitFile must
                        // be a pathname listed in check_data_hash.json.
                        table.put(rec.pathname, rec);
                    }
                })
        );

        // Tables load in list order, variables first. An exception while loading the first table
        // stops the second from loading.
        for (LoadTableParam loadTableParam : list) {
            LoadTable(loadTableParam);
        }

        //endregion
    }

    /**
     * 下载配置表文件，并转换
     *
     * @param loadTableParam 载入数据表参数
     */
    private void LoadTable(final LoadTableParam loadTableParam) {
        // The table is filled only inside the callback. If a subclass never calls doAction, the
        // table stays as it was and no error is raised.
        SyncLoadConfigFile(loadTableParam.strMapKey, new Do.V1<String>() {
            @Override
            public void Do(String strJsonSrc) {
                try {
                    // A null or empty source is turned into a JsonParseException, so that it
                    // reaches the same ParseMalformationException wrapping as bad JSON.
                    if (StringHelper.IsNullOrEmpty(strJsonSrc)) {
                        throw new JsonParseException("strJsonArraySrc empty");
                    }
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    // getAsJsonArray throws IllegalStateException when the top level is not an
                    // array, as with "{}", and the catch below handles it. Each element is
                    // converted to recCls and passed to fillTableAction.
                    JsonArray JsonRecArray = parser.parse(strJsonSrc).getAsJsonArray();
                    for (JsonElement JsonLine : JsonRecArray) {
                        Object rec = gson.fromJson(JsonLine, loadTableParam.recCls);
                        loadTableParam.fillTableAction.Do(loadTableParam.table, rec);
                    }
                } //
                catch (JsonParseException | IllegalStateException ex) {
                    // The whole raw source text is placed in the message, along with the parse
                    // exception as the cause.
                    throw new ParseMalformationException("RepoConfigAbstract.AsyncLoadMap @ strJsonSrc: " + strJsonSrc, ex);
                }
            }
        });
    }

    /**
     * 内部实体
     */
    private static class LoadTableParam<T> {
        /**
         * The list in SyncSetUp uses this type raw, so only each fillTableAction's own generic
         * signature ties the record class to its table.
         */
        public LoadTableParam(String strMapKey, Class<T> recCls, HashMap<String, T> table, Do.V2<HashMap<String, T>, T> fillTableAction) {
            this.strMapKey = strMapKey;
            this.recCls = recCls;
            this.table = table;
            this.fillTableAction = fillTableAction;
        }

        /**
         * 配置表文件名
         */
        String strMapKey;
        /**
         * 内部实体类型
         */
        Class<T> recCls;
        /**
         * 内存里的配置表
         */
        HashMap<String, T> table;
        /**
         * 填充表的函数
         */
        Do.V2<HashMap<String, T>, T> fillTableAction;
    }
}
