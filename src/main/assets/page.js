// Shared by the pages: calls to the app and a plain text view of what the app answers.
function call(name, args) {
  if (args === undefined) appJsInterface[name](); else appJsInterface[name](JSON.stringify(args));
}
function val(id) { return document.getElementById(id).value; }
function go(page) { call('changePage', { url: page }); }
function show(name, data) {
  var out = document.getElementById('out');
  out.textContent = name + ': ' + JSON.stringify(data, null, 1) + '\n' + out.textContent;
}
function store(key, value) { call('setLocalStorageMem', { key: key, value: value }); }
// each answer the app can send is shown as text unless the page handles it itself
['insertLanguage', 'insertProjectList', 'insertAccountHistoryList', 'insertFunctionList', 'insertAlarmSummaryBadge',
 'insertVersion', 'insertTrendSetting', 'insertNodeList', 'insertActionLog', 'insertAlarmLog', 'insertAlarmSummary',
 'alarmAckStatus', 'alarmAckAllStatus', 'insertNodeStatus', 'insertTagsList', 'insertTagValue', 'insertRTrendId',
 'insertRTrendConfig', 'insertTagsData', 'insertRealTimeTagValues', 'insertMapListByNode', 'insertSelectedNode',
 'insertMapConfig', 'insertHisTrendGroupId', 'insertHisTrendConfig', 'insertIntervalText', 'insertDataLog',
 'insertStationStatus', 'insertLocalStorageMem', 'insertLocalStorageMemAll', 'cbAccountLogin'].forEach(function (name) {
  if (!window[name]) window[name] = function (data) { show(name, data); };
});
