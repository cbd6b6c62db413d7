// The map pages: the map of the node and map chosen on the map list, its tags' values.
function insertLocalStorageMemAll(d) { call('getMapConfig', {nodeName: d.selectedNode, mapType: d.mapType, mapName: d.mapName}); }
function insertMapConfig(d) { show('insertMapConfig', d); call('getTagValue', {tags: d.tags.map(function (n) { return {Name: n}; })}); }
call('getLanguage'); call('getLocalStorageMemAll');
