// Plain stand-in for the SCADA server the app signs in to (a server that commands other machines,
// which is not rebuilt here). It serves the HTTP calls (POST /api/NAME) and socket.io namespaces
// the app uses, on one loopback port, computing every answer from a small in-memory project read
// from data.json (or the file named as the first argument).
// Start: node server.js [DATA_FILE]; it prints its port on the first line of stdout and exits
// when stdin closes.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'data.json'), 'utf8'));
const sessions = new Map(); // token -> { projectName, username }
const subscriptions = new Map(); // deviceId -> subscription id
let subscriptionCount = 0;

const project = (name) => data.projects.find((p) => p.projectName === name);
const node = (p, name) => p.nodes.find((n) => n.nodeName === name);
const tag = (p, name) => p.tags.find((t) => t.Name === name);
const error = (message) => ({ resStatus: 1, error: message });
const page = (list, start, count) => list.slice(Number(start) || 0, (Number(start) || 0) + (Number(count) || list.length));
const byNode = (list, nodeName) => (!nodeName || nodeName === 'All' ? list : list.filter((e) => e.NodeName === nodeName));
// a list of tag names, or of objects with Name
const tagNames = (tags) => (Array.isArray(tags) ? tags.map((t) => (typeof t === 'string' ? t : t.Name)) : []);
const matches = (entry, filters) => Object.keys(filters || {}).every((k) => filters[k] === '' || String(entry[k]) === String(filters[k]));
const json = (text) => { try { return typeof text === 'string' ? JSON.parse(text) : text; } catch (e) { return {}; } };
const tagValue = (t) => ({ Name: t.Name, Value: t.Value, Alarm: t.Alarm, Acked: acked(t) });
const acked = (t) => data.projects.some((p) => p.alarms.some((a) => a.TagName === t.Name && a.Acked));

function stationStatus(n, filters) {
  return { staComps: { nodeName: n ? n.nodeName : '', staComps: n ? n.staComps.filter((c) => matches(c, filters)) : [] } };
}

// value of a tag's history at a time in seconds: a sawtooth from base to base + amplitude
function historyValue(t, seconds) {
  const h = t.History;
  return Math.round((h.base + (h.amplitude * (((seconds % h.period) + h.period) % h.period)) / h.period) * 100) / 100;
}

// data log rows: one value per interval from the start, reduced by data type (0 last, 1 max, 2 min, 3 average)
function dataLog(p, msg) {
  const unit = { S: 1, M: 60, H: 3600, D: 86400 }[msg.IntervalType] || 1;
  const step = (Number(msg.Interval) || 1) * unit;
  const start = Date.parse(String(msg.StartTime).replace(' ', 'T')) / 1000;
  const records = Math.max(0, Number(msg.Records) || 0);
  const samples = Math.min(60, step);
  const tags = (Array.isArray(msg.Tags) ? msg.Tags : []).map((entry) => {
    const t = tag(p, entry.Name);
    const values = [];
    for (let r = 0; t && r < records && !isNaN(start); r++) {
      const window = [];
      for (let s = 0; s < samples; s++) window.push(historyValue(t, start + r * step + Math.floor(((s + 1) * step) / samples) - 1));
      const dataType = Number(entry.DataType !== undefined ? entry.DataType : msg.DataType) || 0;
      const sum = window.reduce((a, b) => a + b, 0);
      values.push([window[window.length - 1], Math.max(...window), Math.min(...window), Math.round((sum / window.length) * 100) / 100][dataType]);
    }
    return { Name: entry.Name, Values: values };
  });
  return { StartTime: msg.StartTime, IntervalType: msg.IntervalType, Interval: msg.Interval, Records: records, DataType: msg.DataType, Tags: tags };
}

// HTTP calls; a handler gets the body and the session (null where no token is needed)
const open = new Set(['projectList', 'login', 'version', 'unsubscribe']);
const api = {
  projectList: () => ({ resStatus: 0, resString: data.projects.map((p) => p.projectName) }),
  login: (b) => {
    const p = project(b.projectName);
    const user = p && p.users.find((u) => u.username === b.username && u.password === b.password);
    if (!user) return error('Incorrect user account or password');
    const token = crypto.randomBytes(16).toString('hex');
    sessions.set(token, { projectName: p.projectName, username: user.username });
    return { resStatus: 0, token };
  },
  version: () => ({ resStatus: 0, version: data.version }),
  subscribe: (b) => {
    const id = subscriptions.get(b.deviceId) || 'sub-' + ++subscriptionCount;
    subscriptions.set(b.deviceId, id);
    return { resStatus: 0, resString: id };
  },
  unsubscribe: (b) => (subscriptions.delete(b.deviceId) ? { resStatus: 0 } : error('Not subscribed')),
  nodeList: (b, p) => ({ resStatus: 0, nodeLists: p.nodes.map((n) => n.nodeName) }),
  alarmAck: (b, p) => {
    const names = tagNames(b.Tags);
    p.alarms.forEach((a) => { if (names.includes(a.TagName)) a.Acked = true; });
    pushTagValues(p);
    return { resStatus: 0, acked: p.alarms.filter((a) => names.includes(a.TagName)).length };
  },
  alarmAckAll: (b, p) => {
    p.alarms.forEach((a) => { a.Acked = true; });
    pushTagValues(p);
    return { resStatus: 0, acked: p.alarms.length };
  },
  tagList: (b, p) => {
    const filter = String(b.filter || '').toLowerCase();
    const list = p.tags.filter((t) => t.Name.toLowerCase().includes(filter));
    return { resStatus: 0, tagsList: page(list, b.start, b.count).map((t) => ({ Name: t.Name, Description: t.Description })), totalCount: list.length };
  },
  setTagValues: (b, p) => {
    const writes = Array.isArray(b.Tags) ? b.Tags : [];
    const unknown = writes.find((w) => !tag(p, w.Name));
    if (unknown || writes.length === 0) return error('Unknown tag: ' + (unknown ? unknown.Name : ''));
    writes.forEach((w) => { tag(p, w.Name).Value = isNaN(Number(w.Value)) ? w.Value : Number(w.Value); });
    pushTagValues(p);
    return { resStatus: 0, Tags: writes.map((w) => ({ Name: w.Name, Result: 0 })) };
  },
  tagsData: (b, p) => ({
    resStatus: 0,
    tagsData: tagNames(b.Tags).map((name) => tag(p, name)).filter(Boolean)
      .map((t) => ({ Name: t.Name, Description: t.Description, Unit: t.Unit, Min: t.Min, Max: t.Max, Value: t.Value })),
  }),
  rTrendGroups: (b, p) => ({ resStatus: 0, trendList: (node(p, b.nodeName) || { rTrends: [] }).rTrends.map((g) => ({ id: g.id, name: g.name })) }),
  rTrendConfig: (b, p) => {
    const g = (node(p, b.nodeName) || { rTrends: [] }).rTrends.find((e) => e.id === String(b.trendGroupId));
    return g ? { resStatus: 0, trendConfig: Object.assign({ id: g.id, name: g.name }, g.config) } : error('No trend group');
  },
  hisTrendGroups: (b, p) => ({ resStatus: 0, trendList: (node(p, b.nodeName) || { hisTrends: [] }).hisTrends.map((g) => ({ id: g.id, name: g.name })) }),
  hisTrendConfig: (b, p) => {
    const g = (node(p, b.nodeName) || { hisTrends: [] }).hisTrends.find((e) => e.id === String(b.trendGroupId));
    return g ? { resStatus: 0, trendConfig: Object.assign({ id: g.id, name: g.name }, g.config) } : error('No trend group');
  },
  mapKey: (b, p) => {
    const n = node(p, b.nodeName);
    return n && n.mapKey ? n.mapKey : error('No map key');
  },
  mapList: (b, p) => {
    const n = node(p, b.nodeName);
    return { resStatus: 0, mapList: n ? (b.mapType === 'b' ? n.baiduMaps : n.googleMaps).map((m) => m.name) : [] };
  },
  mapConfig: (b, p) => {
    const n = node(p, b.nodeName);
    const m = n && (b.mapType === 'b' ? n.baiduMaps : n.googleMaps).find((e) => e.name === b.mapName);
    return m ? { resStatus: 0, mapFile: m.file } : error('No map');
  },
  stationStatus: (b, p) => Object.assign({ resStatus: 0 }, stationStatus(node(p, b.nodeName), json(b.filters))),
  setComportStatus: (b, p) => {
    const n = node(p, b.nodeName);
    const comp = n && n.staComps.find((c) => c.port === String(b.port));
    if (!comp) return error('No such COM port');
    comp.state = b.state;
    return Object.assign({ resStatus: 0 }, stationStatus(n, {}));
  },
  setDeviceStatus: (b, p) => {
    const n = node(p, b.nodeName);
    const comp = n && n.staComps.find((c) => c.port === String(b.port));
    const device = comp && comp.devices.find((d) => d.unit === b.unit);
    if (!device) return error('No such device');
    device.state = b.state;
    return Object.assign({ resStatus: 0 }, stationStatus(n, {}));
  },
};

function dashboard(req, res, url) {
  const p = project(url.searchParams.get('projectName'));
  const ok = p && p.users.some((u) => u.username === url.searchParams.get('username') && u.password === url.searchParams.get('password'));
  res.writeHead(ok ? 200 : 401, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end(ok
    ? '<html><body><h1>Dashboard of ' + p.projectName + '</h1><p>' + p.tags.length + ' tags, '
      + p.alarms.filter((a) => !a.Acked).length + ' alarms</p><a href="/dashboard/alarms' + url.search + '">Alarms</a></body></html>'
    : '<html><body><h1>Sign-in failed</h1></body></html>');
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'GET' && url.pathname.startsWith('/dashboard')) return dashboard(req, res, url);
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const name = url.pathname.replace('/api/', '');
    const body = json(text || '{}');
    const session = sessions.get(String(req.headers.authorization || '').replace('Bearer ', ''));
    let status = 200;
    let answer;
    if (!api[name]) {
      status = 404;
      answer = error('No such call');
    } else if (!open.has(name) && (!session || (body.projectName && body.projectName !== session.projectName))) {
      status = 401;
      answer = error('Invalid token');
    } else {
      answer = api[name](body, session && project(session.projectName));
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
});

// socket.io: "authentication" with the token -> "authenticated"; "subscribe" with a JSON message -> "stream"
const io = new Server(server);
const streams = {
  '/actionlog': (p, msg) => {
    const list = byNode(p.actionLog, msg.nodeName);
    return { totalCount: list.length, actionLogs: page(list, msg.start, msg.count) };
  },
  '/alarmlog': (p, msg) => {
    const list = byNode(p.alarmLog, msg.nodeName);
    return { totalCount: list.length, alarmLogs: page(list, msg.start, msg.count) };
  },
  '/alarmSummary': (p, msg) => {
    const sort = json(msg.sort) || {};
    const field = sort.field || 'Time';
    const order = sort.order === 'asc' ? 1 : -1;
    const list = p.alarms.filter((a) => matches(a, json(msg.filters)))
      .sort((a, b) => (a[field] > b[field] ? order : a[field] < b[field] ? -order : 0));
    return { totalCount: list.length, alarmSummary: page(list, msg.start, msg.count) };
  },
  '/data': (p, msg) => {
    const values = tagNames(msg.Tags).map((name) => tag(p, name)).filter(Boolean).map(tagValue);
    return msg.Interval !== undefined ? { Interval: msg.Interval, Records: msg.Records, Tags: values } : { Tags: values };
  },
  '/nodeStatus': (p) => ({
    nodeStatus: p.nodes.map((n) => ({ nodeName: n.nodeName, status: n.status, alarmCount: p.alarms.filter((a) => a.NodeName === n.nodeName && !a.Acked).length })),
  }),
  '/datalogger': dataLog,
  '/systemData': (p) => ({ projectName: p.projectName, nodeCount: p.nodes.length, tagCount: p.tags.length, alarmCount: p.alarms.filter((a) => !a.Acked).length }),
};

function pushTagValues(p) {
  io.of('/data').sockets.forEach((socket) => {
    if (socket.data.session && socket.data.session.projectName === p.projectName && socket.data.msg) {
      socket.emit('stream', streams['/data'](p, socket.data.msg));
    }
  });
}

Object.keys(streams).forEach((namespace) => {
  io.of(namespace).on('connection', (socket) => {
    socket.on('authentication', (token) => {
      socket.data.session = sessions.get(String(token));
      socket.emit(socket.data.session ? 'authenticated' : 'unauthorized', socket.data.session ? true : { message: 'Invalid token' });
    });
    socket.on('subscribe', (text) => {
      const session = socket.data.session;
      const msg = json(text);
      if (!session || (msg.projectName && msg.projectName !== session.projectName)) return;
      socket.data.msg = msg;
      socket.emit('stream', streams[namespace](project(session.projectName), msg));
    });
  });
});

server.listen(0, '127.0.0.1', () => {
  process.stdout.write(server.address().port + '\n');
});
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
