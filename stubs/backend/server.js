// Stand-in for the app's backend (which can't be had here): REST API, Socket.IO command hub
// and livestream relay WebSocket on one HTTPS (or plain HTTP) server, over the data in seed.json.
// Start: node stubs/backend/server.js   (env: PORT, PLAIN_HTTP=1, LIVESTREAM_HOST)
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const readline = require('readline');
const { execFileSync } = require('child_process');
const { Server: IOServer } = require('socket.io');
const { WebSocketServer } = require('ws');

const PLAIN = process.env.PLAIN_HTTP === '1';
const PORT = Number(process.env.PORT || 443);
const HOST = '127.0.0.1';
const API_HOST = 'test-api.skyops.example';
const LIVE_HOST = process.env.LIVESTREAM_HOST || 'test-video.skyops.example';
const RUN_DIR = path.join(__dirname, 'run');
const UPLOAD_DIR = path.join(__dirname, 'data', 'uploads');
const MAX_BODY = 200 * 1024 * 1024;

// ---- state ---------------------------------------------------------------------------------
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const sessions = new Map();   // token -> user id
const rooms = new Map();      // room id -> room
const pipelines = new Map();  // room id -> { pipeline_id, status, rtmp_url, whip_url, ... }
const uploads = [];
const newId = () => crypto.randomBytes(12).toString('hex');
const oid = (id) => ({ $oid: id });
const now = () => new Date().toISOString();
const log = (...a) => console.log(`[${new Date().toISOString().slice(11, 19)}]`, ...a);

const userById = (id) => seed.users.find((u) => u._id === id);
// Drones the user may fly: org drones of their departments, or their own drones without an org record.
function dronesFor(user) {
  if (user.org) return seed.org_drones.filter((d) => user.org.node_ids.includes(d.node_id));
  return seed.user_drones.filter((d) => d.owner_id === user._id);
}
const droneRow = (d) => ({ _id: oid(d._id), nickname: d.nickname, model: d.model, serialno: d.serialno });
const anyDrone = (id) => seed.org_drones.concat(seed.user_drones).find((d) => d._id === id);

// ---- HTTP helpers --------------------------------------------------------------------------
class ApiError extends Error {
  constructor(code, message) { super(message); this.code = code; }
}
function send(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
const ok = (res, data, message = 'OK') => send(res, 200, { code: 200, data, message });
// HTTP status follows the body code when it is an HTTP error code; app-level codes (e.g. 103) ride on 200.
const fail = (res, code, message) => send(res, code >= 400 && code < 600 ? code : 200, { code, data: null, message });

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) { reject(new ApiError(413, 'Body too large')); req.destroy(); } else chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
async function jsonBody(req) {
  const buf = await readBody(req);
  if (!buf.length) return {};
  try { return JSON.parse(buf.toString('utf8')); } catch { throw new ApiError(400, 'Invalid JSON body'); }
}
// Minimal multipart/form-data parser: fields as strings, file parts as { filename, data }.
async function multipartBody(req) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(req.headers['content-type'] || '');
  if (!m) throw new ApiError(400, 'Expected multipart/form-data');
  const buf = await readBody(req);
  const delim = Buffer.from('--' + (m[1] || m[2]));
  const fields = {};
  let pos = buf.indexOf(delim);
  while (pos !== -1) {
    const start = pos + delim.length;
    if (buf.subarray(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(delim, start);
    if (next === -1) break;
    const part = buf.subarray(start + 2, next - 2); // skip CRLF after delimiter and before the next
    const hEnd = part.indexOf('\r\n\r\n');
    if (hEnd !== -1) {
      const headers = part.subarray(0, hEnd).toString();
      const name = /[;\s]name="([^"]*)"/i.exec(headers);
      const filename = /filename="([^"]*)"/i.exec(headers);
      const data = part.subarray(hEnd + 4);
      if (name) fields[name[1]] = filename ? { filename: filename[1], data } : data.toString('utf8');
    }
    pos = next;
  }
  return fields;
}
function authUser(req) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  const user = m && sessions.has(m[1]) && userById(sessions.get(m[1]));
  if (!user) throw new ApiError(401, 'Session expired');
  return user;
}
const isLoopback = (req) => ['127.0.0.1', '::1', '::ffff:127.0.0.1'].includes(req.socket.remoteAddress);
const md5 = (buf) => crypto.createHash('md5').update(buf).digest('hex');

function storeUpload(req, file, extra) {
  const safe = path.basename(file.filename || 'upload.bin').replace(/[^\w.-]/g, '_');
  const name = `${Date.now()}-${crypto.randomBytes(3).toString('hex')}-${safe}`;
  fs.mkdirSync(UPLOAD_DIR, { recursive: true });
  fs.writeFileSync(path.join(UPLOAD_DIR, name), file.data);
  const blobUrl = `${PLAIN ? 'http' : 'https'}://${req.headers.host || API_HOST}/blobs/${name}`;
  uploads.push({ name, bytes: file.data.length, md5: md5(file.data), blobUrl, at: now(), ...extra });
  log(`upload stored: ${name} (${file.data.length} bytes)`);
  return blobUrl;
}

// ---- rooms ---------------------------------------------------------------------------------
function roomFor(user, id) {
  const room = rooms.get(String(id || ''));
  if (!room) throw new ApiError(404, 'Room not found');
  if (room.pilot_id !== user._id) throw new ApiError(403, 'Not your room');
  return room;
}
function endRoom(room, by) {
  if (room.status === 'ended') return false;
  Object.assign(room, { status: 'ended', ended_at: now(), ended_by: by });
  const p = pipelines.get(room.id);
  if (p && p.status === 'running') Object.assign(p, { status: 'stopped', stopped_at: now() });
  log(`room ${room.id} (${room.code}) ended by ${by}`);
  return true;
}
const roomCode = () => Array.from(crypto.randomBytes(6), (b) => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[b % 32]).join('');

// ---- routes --------------------------------------------------------------------------------
const routes = [];
const route = (method, pattern, handler) => routes.push({ method, pattern, handler });

route('POST', /^\/api\/1\/user_login\/login$/, async (req, res) => {
  const { email, password } = await jsonBody(req);
  if (!email || !password) throw new ApiError(400, 'Email and password are required');
  const user = seed.users.find((u) => u.email === String(email).trim().toLowerCase() && u.password === password);
  if (!user) throw new ApiError(400, 'Invalid email or password');
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, user._id);
  log(`login ${user.email}`);
  ok(res, { token, user: { _id: user._id, email: user.email, name: user.name } });
});
route('GET', /^\/api\/3\/users\/getprofile$/, async (req, res) => {
  const u = authUser(req);
  ok(res, { _id: oid(u._id), email: u.email, name: u.name });
});
route('GET', /^\/api\/1\/org_users\/detail\/([^/]+)$/, async (req, res, [id]) => {
  authUser(req);
  const u = userById(id);
  if (!u || !u.org) throw new ApiError(103, 'User does not exist');
  ok(res, { _id: oid(u._id), user_id: u._id, node_ids: u.org.node_ids, pilot: u.org.pilot });
});
route('GET', /^\/api\/1\/org_drone_links\/available-drones$/, async (req, res) => {
  const u = authUser(req);
  if (!u.org) throw new ApiError(103, 'User does not exist');
  ok(res, dronesFor(u).map(droneRow));
});
route('GET', /^\/api\/1\/user_drones\/list$/, async (req, res) => {
  const u = authUser(req);
  ok(res, seed.user_drones.filter((d) => d.owner_id === u._id).map(droneRow));
});
route('GET', /^\/api\/1\/org_surveys\/page$/, async (req, res, _m, q) => {
  const u = authUser(req);
  const perPage = Math.min(Math.max(parseInt(q.get('per_page'), 10) || 20, 1), 500);
  const page = Math.max(parseInt(q.get('page'), 10) || 1, 1);
  const mine = seed.surveys.filter((s) => s.pilot_id === u._id);
  const items = mine.slice((page - 1) * perPage, page * perPage).map((s) => {
    const d = s.drone_id ? anyDrone(s.drone_id) : null;
    return { _id: oid(s._id), title: s.title, mission_reference_no: s.mission_reference_no, drone_id: s.drone_id,
      nickname: d ? d.nickname : null, rpas: d ? d.model : null, serialno: d ? d.serialno : null };
  });
  ok(res, { items, total: mine.length, page, per_page: perPage });
});
route('POST', /^\/api\/1\/livestream_rooms$/, async (req, res) => {
  const u = authUser(req);
  const body = await jsonBody(req);
  const mine = dronesFor(u);
  let drone = null;
  if (body.drone_id) {
    drone = mine.find((d) => d._id === body.drone_id);
    if (!drone) throw new ApiError(404, 'Drone not found');
  } else if (body.serialno) {
    drone = mine.find((d) => d.serialno.toLowerCase() === String(body.serialno).trim().toLowerCase()) || null;
  }
  let survey = null;
  if (body.survey_id) {
    survey = seed.surveys.find((s) => s._id === body.survey_id && s.pilot_id === u._id);
    if (!survey) throw new ApiError(404, 'Mission not found');
  }
  const id = newId();
  const room = { id, code: roomCode(), pilot_id: u._id, drone_id: drone ? drone._id : '',
    serialno: drone ? drone.serialno : (body.serialno || ''), survey_id: survey ? survey._id : '',
    room_name: body.room_name || `Livestream ${u.name}`, ingress_url: `https://${LIVE_HOST}/whip/${id}`,
    stream_key: crypto.randomBytes(16).toString('hex'), status: 'active', created_at: now(), last_heartbeat: null };
  rooms.set(id, room);
  log(`room ${id} (${room.code}) opened by ${u.email}, drone ${room.drone_id || '-'}`);
  ok(res, { _id: id, code: room.code, ingress_url: room.ingress_url, drone_id: room.drone_id,
    stream_key: room.stream_key, room_name: room.room_name, status: room.status });
});
route('GET', /^\/api\/1\/livestream_rooms\/pilot$/, async (req, res, _m, q) => {
  const u = authUser(req);
  const status = q.get('status');
  const items = [...rooms.values()].filter((r) => r.pilot_id === u._id && (!status || r.status === status))
    .map((r) => ({ _id: oid(r.id), pilot_id: r.pilot_id, code: r.code, drone_id: r.drone_id, status: r.status,
      room_name: r.room_name, created_at: r.created_at }));
  ok(res, { items });
});
route('POST', /^\/api\/1\/livestream_rooms\/heartbeat$/, async (req, res) => {
  const room = roomFor(authUser(req), (await jsonBody(req)).room_id);
  if (room.status === 'active') room.last_heartbeat = now();
  ok(res, { status: room.status });
});
route('POST', /^\/api\/1\/livestream_rooms\/end$/, async (req, res) => {
  const room = roomFor(authUser(req), (await jsonBody(req)).room_id);
  if (!endRoom(room, 'pilot')) throw new ApiError(409, 'Room already ended');
  ok(res, { status: room.status });
});
route('GET', /^\/api\/1\/livestream_rooms\/([^/]+)$/, async (req, res, [id]) => {
  const r = roomFor(authUser(req), id);
  ok(res, { _id: oid(r.id), pilot_id: r.pilot_id, code: r.code, ingress_url: r.ingress_url, drone_id: r.drone_id,
    stream_key: r.stream_key, status: r.status, room_name: r.room_name, last_heartbeat: r.last_heartbeat });
});
route('POST', /^\/api\/1\/flight-logs\/upload$/, async (req, res) => {
  let f;
  try { f = await multipartBody(req); } catch (e) { return send(res, 400, { success: false, message: e.message }); }
  if (!f.file || !f.file.data) return send(res, 400, { success: false, message: 'file is required' });
  if (!f.md5Hash || md5(f.file.data) !== String(f.md5Hash).trim().toLowerCase()) {
    return send(res, 400, { success: false, message: 'MD5 mismatch' });
  }
  const blobUrl = storeUpload(req, f.file, { route: 'upload', serialNumber: f.serialNumber || null, fileName: f.fileName || null });
  send(res, 200, { success: true, blobUrl, message: 'Flight log uploaded' });
});
route('POST', /^\/api\/1\/flight-logs\/upload_v2$/, async (req, res) => {
  const u = authUser(req);
  const f = await multipartBody(req);
  if (!f.file || !f.file.data) throw new ApiError(400, 'file is required');
  const drone = dronesFor(u).find((d) => d._id === f.drone_id);
  if (!drone) throw new ApiError(404, 'Drone not found');
  if (!f.md5_hash || md5(f.file.data) !== String(f.md5_hash).trim().toLowerCase()) throw new ApiError(400, 'MD5 mismatch');
  const blobUrl = storeUpload(req, f.file, { route: 'upload_v2', drone_id: drone._id, user_id: u._id });
  ok(res, { blobUrl, drone_id: drone._id }, 'Flight log uploaded');
});
route('GET', /^\/blobs\/([^/]+)$/, async (req, res, [name]) => {
  const file = path.join(UPLOAD_DIR, path.basename(name));
  if (!fs.existsSync(file)) throw new ApiError(404, 'Blob not found');
  res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
  fs.createReadStream(file).pipe(res);
});
// Admin (loopback only): what a dashboard or operator would do.
route('GET', /^\/admin\/state$/, async (req, res) => send(res, 200, state()));
route('POST', /^\/admin\/rooms\/([^/]+)\/end$/, async (req, res, [id]) => {
  const room = rooms.get(id);
  if (!room) throw new ApiError(404, 'Room not found');
  if (!endRoom(room, 'admin')) throw new ApiError(409, 'Room already ended');
  ok(res, { status: room.status });
});
route('POST', /^\/admin\/command$/, async (req, res) => {
  const { serialNumber, command } = await jsonBody(req);
  if (!serialNumber || command === undefined) throw new ApiError(400, 'serialNumber and command are required');
  ok(res, { delivered: sendCommand(serialNumber, command) });
});

async function handle(req, res) {
  const url = new URL(req.url, 'http://x');
  try {
    if (url.pathname.startsWith('/admin/') && !isLoopback(req)) throw new ApiError(403, 'Loopback only');
    for (const r of routes) {
      const m = r.method === req.method && r.pattern.exec(url.pathname);
      if (m) return await r.handler(req, res, m.slice(1).map(decodeURIComponent), url.searchParams);
    }
    throw new ApiError(404, 'Not found');
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(e);
    if (!res.headersSent) fail(res, e.code || 500, e instanceof ApiError ? e.message : 'Internal error');
  } finally {
    log(`${req.method} ${url.pathname} -> ${res.statusCode}`);
  }
}

// ---- server, TLS ---------------------------------------------------------------------------
function makeCert() {
  fs.mkdirSync(RUN_DIR, { recursive: true });
  const p = (f) => path.join(RUN_DIR, f);
  for (const f of ['cert.pem', 'key.pem', 'truststore.p12']) fs.rmSync(p(f), { force: true });
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', p('key.pem'),
    '-out', p('cert.pem'), '-subj', `/CN=${API_HOST}`, '-addext',
    `subjectAltName=DNS:${API_HOST},DNS:${LIVE_HOST},DNS:localhost,IP:127.0.0.1`], { stdio: 'ignore' });
  execFileSync('keytool', ['-importcert', '-noprompt', '-storetype', 'PKCS12', '-alias', 'stub-backend',
    '-file', p('cert.pem'), '-keystore', p('truststore.p12'), '-storepass', 'changeit'], { stdio: 'ignore' });
  fs.writeFileSync(p('hosts'), `127.0.0.1 ${API_HOST} ${LIVE_HOST} localhost\n`);
  console.log('JVM settings for running the app against this stand-in:');
  console.log(`  -Djdk.net.hosts.file=${p('hosts')} -Djavax.net.ssl.trustStore=${p('truststore.p12')} -Djavax.net.ssl.trustStorePassword=changeit`);
  return { cert: fs.readFileSync(p('cert.pem')), key: fs.readFileSync(p('key.pem')) };
}
const server = PLAIN ? http.createServer(handle) : https.createServer(makeCert(), handle);

// ---- command hub (Socket.IO) ---------------------------------------------------------------
const io = new IOServer(server, { path: '/socket.io', destroyUpgrade: false, cors: { origin: '*' } });
const serialRoom = (s) => 'serial:' + String(s).trim().toUpperCase();
io.on('connection', (socket) => {
  const serialNumber = String(socket.handshake.query.serialNumber || '').trim();
  socket.data.serialNumber = serialNumber;
  socket.data.connectedAt = now();
  if (serialNumber) socket.join(serialRoom(serialNumber));
  log(`hub: ${serialNumber || '(no serial)'} connected (${socket.id})`);
  socket.emit('connection', { serialNumber, message: 'connected', socketId: socket.id });
  socket.on('disconnect', (why) => log(`hub: ${serialNumber} disconnected (${why})`));
});
// Sends a command to every socket of one aircraft; JSON text is sent as an object. Returns the count.
function sendCommand(serial, command) {
  let payload = command;
  if (typeof command === 'string') { try { payload = JSON.parse(command); } catch { payload = command; } }
  const n = io.sockets.adapter.rooms.get(serialRoom(serial))?.size || 0;
  io.to(serialRoom(serial)).emit('command', payload);
  log(`hub: command to ${serial} (${n} socket(s)): ${JSON.stringify(payload)}`);
  return n;
}

// ---- livestream relay (ws on /ws/<roomId>) -------------------------------------------------
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const { pathname } = new URL(req.url, 'http://x');
  const m = /^\/ws\/([^/]+)$/.exec(pathname);
  if (m) wss.handleUpgrade(req, socket, head, (ws) => wss.emit('connection', ws, decodeURIComponent(m[1])));
  else if (!pathname.startsWith('/socket.io')) socket.destroy(); // socket.io handles its own path
});
wss.on('connection', (ws, roomId) => {
  ws.roomId = roomId;
  log(`relay: client on room ${roomId}${rooms.has(roomId) ? '' : ' (unknown room)'}`);
  const reply = (o) => ws.send(JSON.stringify(o));
  const error = (message) => reply({ status: 'error', action: 'pipeline_error', pipeline_id: pipelines.get(roomId)?.pipeline_id || null, message });
  ws.on('message', (raw) => {
    let msg;
    try { msg = JSON.parse(raw.toString()); } catch { return error('Invalid JSON'); }
    const room = rooms.get(roomId);
    const p = pipelines.get(roomId);
    const running = p && p.status === 'running';
    switch (msg && msg.action) {
      case 'start_pipeline': {
        if (!room) return error('Unknown room');
        if (room.status !== 'active') return error('Room has ended');
        if (!msg.rtmp_url || !msg.whip_url) return error('rtmp_url and whip_url are required');
        const pipe = { pipeline_id: 'pl_' + crypto.randomBytes(6).toString('hex'), status: 'running',
          rtmp_url: msg.rtmp_url, whip_url: msg.whip_url, wilco_base: msg.wilco_base || null, started_at: now() };
        pipelines.set(roomId, pipe);
        log(`relay: pipeline ${pipe.pipeline_id} started for room ${roomId}`);
        return reply({ status: 'started', action: 'start_pipeline', pipeline_id: pipe.pipeline_id });
      }
      case 'stop_pipeline':
        if (running) Object.assign(p, { status: 'stopped', stopped_at: now() });
        return reply({ status: 'stopped', action: 'stop_pipeline', pipeline_id: p ? p.pipeline_id : null });
      case 'get_status':
        return reply({ status: running ? 'running' : 'idle', action: 'get_status', pipeline_id: running ? p.pipeline_id : null });
      default:
        return error(`Unknown action ${msg && msg.action}`);
    }
  });
});

function state() {
  return {
    rooms: [...rooms.values()].map((r) => ({ ...r, pipeline: pipelines.get(r.id) || null })),
    pipelines: Object.fromEntries(pipelines),
    uploads,
    hub: [...io.sockets.sockets.values()].map((s) => ({ id: s.id, serialNumber: s.data.serialNumber, connectedAt: s.data.connectedAt })),
    relay: [...wss.clients].map((c) => ({ roomId: c.roomId })),
    sessions: sessions.size,
  };
}

// ---- console -------------------------------------------------------------------------------
const HELP = `console commands:
  command <serial> <json-or-text>   send "command" to the hub sockets of that aircraft
  end <roomId>                      end a livestream room (as the dashboard would)
  rooms                             list rooms
  state                             print /admin/state
  help                              this text`;
const rl = readline.createInterface({ input: process.stdin, terminal: false });
rl.on('line', (line) => {
  const [cmd, arg, ...rest] = line.trim().split(/\s+/);
  if (!cmd) return;
  if (cmd === 'command' && arg && rest.length) sendCommand(arg, line.trim().replace(/^command\s+\S+\s+/, ''));
  else if (cmd === 'end' && arg) {
    const room = rooms.get(arg);
    console.log(!room ? `no room ${arg}` : endRoom(room, 'console') ? `room ${arg} ended` : `room ${arg} already ended`);
  } else if (cmd === 'rooms') {
    if (!rooms.size) console.log('no rooms');
    for (const r of rooms.values()) console.log(`${r.id} ${r.code} ${r.status} pilot=${r.pilot_id} drone=${r.drone_id || '-'} pipeline=${pipelines.get(r.id)?.status || '-'}`);
  } else if (cmd === 'state') console.log(JSON.stringify(state(), null, 2));
  else console.log(HELP);
});
rl.on('close', () => log('stdin closed; server keeps running (use /admin endpoints)'));

server.listen(PORT, HOST, () => {
  const url = `${PLAIN ? 'http' : 'https'}://${PLAIN ? HOST : API_HOST}:${PORT}`;
  console.log(`backend stand-in ready on ${url} (bound to ${HOST}:${PORT}); type "help" for console commands`);
});
