// Stand-in for 识办服务, the app's own backend, which cannot be had here.
// A small working replacement in memory: accounts, bearer tokens, todos with their images,
// ingest/parse, the latest release and its package download.
// Two plain stand-ins live inside it: the model behind ingest and parse (one item per non-empty
// line of the text, one item for an image-only call), and GitHub sign-in (opening the authUrl
// approves the poll for the stand-in GitHub account "octocat").
// Run: node stubs/service.js [host] [port]   (default 127.0.0.2 8790; port 0 picks a free one)
// It prints its base URL, e.g. http://127.0.0.2:8790, for the app's server URL setting.
// RELEASE_VERSION / RELEASE_CODE set the release it offers (default 1.4.13 / 18).
'use strict';
const http = require('http');
const crypto = require('crypto');

const host = process.argv[2] || '127.0.0.2';
const port = Number(process.argv[3] || 8790);
const release = {
  version: process.env.RELEASE_VERSION || '1.4.13',
  code: Number(process.env.RELEASE_CODE || 18),
  url: '/api/app/download',
  notes: process.env.RELEASE_NOTES || '',
};

const users = new Map();   // id -> {id, username, password, displayName, ai, github}
const tokens = new Map();  // token -> user id
const todos = new Map();   // id -> todo with owner and images (base64)
const polls = new Map();   // poll id -> {bindTo, userId}
let seq = 0;
let lastUpdate = 0;
const nextId = (prefix) => prefix + (++seq);
const stamp = () => (lastUpdate = Math.max(Date.now(), lastUpdate + 1));

class Fail extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

function userJson(u) {
  const key = u.ai.apiKey || '';
  return {
    id: u.id, username: u.username, displayName: u.displayName || u.username,
    ai: { baseUrl: u.ai.baseUrl, model: u.ai.model, apiKey: key, configured: key !== '', source: key ? 'account' : 'none' },
  };
}

function todoJson(t) {
  const imageUrls = t.images.map((_, i) => `/api/images/${t.id}/${i}`);
  const { owner, images, ...rest } = t;
  return { ...rest, imageUrl: imageUrls[0] || null, imageUrls };
}

function session(u) {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, u.id);
  return { token, user: userJson(u) };
}

function newUser(username, password, displayName) {
  const u = { id: nextId('u'), username, password, displayName: displayName || username,
    ai: { baseUrl: 'https://api.x.ai/v1', model: 'grok-4.7', apiKey: '' }, github: null };
  users.set(u.id, u);
  return u;
}

function caller(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const id = m && tokens.get(m[1]);
  if (!id) throw new Fail(401, '登录已失效');
  return users.get(id);
}

function ownTodo(u, id) {
  const t = todos.get(id);
  if (!t || t.owner !== u.id) throw new Fail(404, '没有这条待办');
  return t;
}

const fields = ['content', 'timeMillis', 'timeText', 'location', 'importance', 'necessity', 'note', 'sourceText'];

function applyFields(t, body) {
  for (const f of fields) if (f in body) t[f] = body[f];
  if ('completedAt' in body) t.completedAt = body.completedAt;
  t.updatedAt = stamp();
}

function createTodo(u, body, images) {
  const now = Date.now();
  const t = { id: nextId('t'), owner: u.id, content: '', timeMillis: null, timeText: null, location: null,
    importance: 'medium', necessity: 'should', note: null, sourceText: null,
    createdAt: body.createdAt || now, completedAt: null, updatedAt: 0, images: images || [] };
  applyFields(t, body);
  if (!String(t.content || '').trim()) throw new Fail(400, '内容不能为空');
  todos.set(t.id, t);
  return t;
}

// The model stand-in: one item per non-empty line; an image-only call makes one item.
function readItems(text, images) {
  const lines = String(text || '').split(/\r?\n/).map((l) => l.trim()).filter((l) => l);
  if (!lines.length && images.length) return ['查看导入的图片'];
  return lines;
}

function route(req, body, url) {
  const path = url.pathname;
  const send = (status, json) => ({ status, json });
  if (req.method === 'GET' && path === '/api/health') return send(200, { ok: true });
  if (req.method === 'GET' && path === '/api/app/latest') return send(200, release);
  if (req.method === 'GET' && path === '/api/app/download') {
    return { status: 200, raw: Buffer.from(`placeholder package ${release.version} (${release.code})\n`), type: 'application/vnd.android.package-archive' };
  }
  if (req.method === 'POST' && path === '/api/auth/register') {
    const username = String(body.username || '').trim();
    if (!username || !body.password) throw new Fail(400, '请填写用户名和密码');
    if ([...users.values()].some((u) => u.username === username)) throw new Fail(400, '这个用户名已被注册');
    return send(200, session(newUser(username, body.password, String(body.displayName || '').trim())));
  }
  if (req.method === 'POST' && path === '/api/auth/login') {
    const u = [...users.values()].find((x) => x.username === String(body.username || '').trim());
    if (!u || u.password !== body.password) throw new Fail(400, '用户名或密码不对');
    return send(200, session(u));
  }
  if (req.method === 'GET' && path === '/api/auth/github/start') {
    const bindTo = url.searchParams.get('bind') === '1' ? caller(req).id : null;
    const pollId = crypto.randomBytes(8).toString('hex');
    polls.set(pollId, { bindTo, userId: null });
    return send(200, { authUrl: `http://${req.headers.host}/github/authorize?poll=${pollId}`, pollId });
  }
  if (req.method === 'GET' && path === '/github/authorize') {
    const poll = polls.get(url.searchParams.get('poll'));
    if (!poll) throw new Fail(404, '授权已失效');
    let u = poll.bindTo ? users.get(poll.bindTo) : [...users.values()].find((x) => x.github === 'octocat');
    if (!u) u = newUser('octocat', crypto.randomBytes(8).toString('hex'), 'octocat');
    for (const x of users.values()) if (x.github === 'octocat') x.github = null;
    u.github = 'octocat';
    poll.userId = u.id;
    return { status: 200, raw: Buffer.from('<p>GitHub 已授权，可以回到识办。</p>'), type: 'text/html; charset=utf-8' };
  }
  if (req.method === 'GET' && path === '/api/auth/github/poll') {
    const poll = polls.get(url.searchParams.get('id'));
    if (!poll) throw new Fail(404, '授权已失效');
    if (!poll.userId) return send(200, { pending: true });
    polls.delete(url.searchParams.get('id'));
    return send(200, session(users.get(poll.userId)));
  }

  const u = caller(req);
  if (path === '/api/me' && req.method === 'GET') return send(200, userJson(u));
  if (path === '/api/me' && req.method === 'PATCH') {
    if (typeof body.displayName === 'string') {
      if (!body.displayName.trim()) throw new Fail(400, '显示名不能为空');
      u.displayName = body.displayName.trim();
    }
    if (body.ai) for (const k of ['baseUrl', 'model', 'apiKey']) if (typeof body.ai[k] === 'string') u.ai[k] = body.ai[k].trim();
    return send(200, userJson(u));
  }
  if (path === '/api/auth/password' && req.method === 'POST') {
    if (u.password !== body.oldPassword) throw new Fail(400, '当前密码不对');
    if (String(body.newPassword || '').length < 6) throw new Fail(400, '新密码至少 6 位');
    u.password = body.newPassword;
    return send(200, { ok: true });
  }
  if (path === '/api/todos' && req.method === 'GET') {
    return send(200, { todos: [...todos.values()].filter((t) => t.owner === u.id).map(todoJson) });
  }
  if (path === '/api/todos' && req.method === 'POST') {
    const images = body.imagesBase64 || (body.imageBase64 ? [body.imageBase64] : []);
    return send(200, todoJson(createTodo(u, body, images)));
  }
  let m = /^\/api\/todos\/([^/]+)$/.exec(path);
  if (m && req.method === 'PATCH') {
    const t = ownTodo(u, m[1]);
    applyFields(t, body);
    return send(200, todoJson(t));
  }
  if (m && req.method === 'DELETE') {
    ownTodo(u, m[1]);
    todos.delete(m[1]);
    return send(200, { ok: true });
  }
  m = /^\/api\/images\/([^/]+)\/(\d+)$/.exec(path);
  if (m && req.method === 'GET') {
    const data = ownTodo(u, m[1]).images[Number(m[2])];
    if (!data) throw new Fail(404, '没有这张图');
    return { status: 200, raw: Buffer.from(data, 'base64'), type: 'image/jpeg' };
  }
  if (path === '/api/ingest' && req.method === 'POST') {
    const images = body.images || [];
    const lines = readItems(body.text, images);
    const recent = new Set([...todos.values()]
      .filter((t) => t.owner === u.id && t.completedAt == null && Date.now() - t.createdAt < 10 * 60 * 1000)
      .map((t) => t.content));
    const fresh = images.length ? lines : lines.filter((l) => !recent.has(l));
    if (!fresh.length) return send(200, { count: 0, duplicate: true });
    fresh.forEach((content, i) => createTodo(u, { content, sourceText: body.text || null }, i === 0 ? images : []));
    return send(200, { count: fresh.length });
  }
  if (path === '/api/parse' && req.method === 'POST') {
    const items = readItems(body.text, body.images || []).map((content) => ({ content }));
    return send(200, { raw: JSON.stringify({ items }) });
  }
  throw new Fail(404, '没有这个接口');
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let out;
    try {
      const text = Buffer.concat(chunks).toString('utf8');
      out = route(req, text ? JSON.parse(text) : {}, new URL(req.url, `http://${req.headers.host}`));
    } catch (e) {
      out = { status: e.status || 400, json: { error: e.message } };
    }
    const data = out.raw || Buffer.from(JSON.stringify(out.json));
    res.writeHead(out.status, { 'Content-Type': out.type || 'application/json; charset=utf-8', 'Content-Length': data.length });
    res.end(data);
  });
});

server.listen(port, host, () => console.log(`http://${host}:${server.address().port}`));
