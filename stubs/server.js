// Stand-in for the gym's backend API, written from the app's calls (api/*.kt, data/*Types.kt).
// In-memory store loaded from data.json (never written back). Run: node server.js [port] (or PORT).
'use strict';
const http = require('http'), fs = require('fs'), { URL } = require('url'), crypto = require('crypto');
const PORT = +(process.env.PORT || process.argv[2] || 8080);
const db = JSON.parse(fs.readFileSync(__dirname + '/data.json')), D = db.data;
const tokens = new Map(), devices = new Map(), payments = new Map();
const rnd = n => crypto.randomBytes(n).toString('hex'), iso = t => new Date(t).toISOString().replace(/\.\d+/, '');
let base;

// Seed dates are as of db.today: move them by whole days to today so classes stay ahead.
const shift = Math.floor((Date.now() - Date.parse(db.today)) / 864e5) * 864e5;
for (const o of [db.inClub, ...Object.values(D)].flat())
  for (const k in o) if (/^\d{4}-\d\d-\d\d/.test(o[k])) o[k] = iso(Date.parse(o[k]) + shift).slice(0, o[k].length);

// Store: every change stamps updatedAt, which the data getters compare with `since`.
const fail = (status, msg = http.STATUS_CODES[status]) => { throw Object.assign(new Error(msg), { status }); };
const live = (list, f) => D[list].find(x => !x.isDeleted && f(x));
const need = (list, id) => live(list, x => String(x.id) === String(id)) || fail(404, `No ${list} ${id}`);
const touch = (x, change) => { Object.assign(x, change, { updatedAt: Date.now() }); };
const set = (list, id, change) => touch(need(list, id), change);
const nextId = list => list.reduce((m, x) => Math.max(m, x.id), 0) + 1;
const add = (list, item) => { const x = { id: nextId(D[list]), ...item, updatedAt: Date.now() }; D[list].push(x); return x; };
const drop = (list, f) => touch(live(list, f) || fail(404), { isDeleted: true });
const link = path => ({ url: `${base}/web/${path}` });
const clubLink = page => ({ b }) => link(`clubs/${need('clubs', b.clubId).id}/${page}`);
const companyOf = x => x.companyId ?? (D.clubs.find(k => k.id === x.clubId) || D.trainers.find(t => t.id === x.trainerId) || {}).companyId;

// Auth: users with their passwords are in db.users, tokens only in memory.
const userBy = e => db.users.find(u => u.email.toLowerCase() === String(e).trim().toLowerCase());
const mail = (u, what) => console.log(`  (${what} mail to ${u.email})`);
function session(u) {
  const token = rnd(24);
  tokens.set(token, u);
  return { token, action: 'USER_LOGGED_IN', isEmailConfirmed: u.isEmailConfirmed };
}

// Favourites: adding is idempotent, removing marks the item deleted.
const favourites = (path, list, key, of) => ({
  ['POST ' + path]: ({ id }) => { id = need(of, id).id; live(list, x => x[key] === id) || add(list, { [key]: id }); },
  ['DELETE ' + path]: ({ id }) => drop(list, x => x[key] == id)
});
// Club games (kind: challenge, competition): one joins with a tracking service the game counts.
const join = kind => ({ id, b }) => {
  const key = kind + 'Id', ts = +b.trackingServiceId;
  id = need(kind + 's', id).id;
  live(kind + 'sTrackingServices', x => x[key] === id && x.trackingServiceId === ts) || fail(400, 'Service not in game');
  add(kind + 'sJoins', live(kind + 'sJoins', x => x[key] === id) ? fail(409) : { [key]: id, trackingServiceId: ts });
};
const connect = (id, ok) => { id = ok ? need('trackingServices', id).id : fail(400);
  live('trackingServicesConnections', x => x.trackingServiceId === id) || add('trackingServicesConnections', { trackingServiceId: id }); };

// Routes: "METHOD path" -> handler({ ...path params, q: query, b: body, user }); undefined answers {}.
const OPEN = /^(auth\/(register|login|loginfb|verifyemail|resetpassword)|onlinejoin\/url)$/;
const routes = {
  'POST auth/register': ({ b }) => {
    if (!/^\S+@\S+\.\S+$/.test(b.email) || !b.password) fail(400);
    let u = userBy(b.email);
    if (u && u.password !== b.password) fail(409, 'Email taken');
    if (!u) db.users.push(u = { id: nextId(db.users), email: b.email.trim(), password: b.password,
      firstName: b.firstName || '', lastName: b.lastName || '', isEmailConfirmed: false });
    u.isEmailConfirmed || mail(u, 'activation');
    return session(u);
  },
  'POST auth/login': ({ b }) => {
    const u = userBy(b.email) || fail(404, 'Unknown email');
    return u.password === b.password ? session(u) : fail(401, 'Wrong password');
  },
  'POST auth/loginfb': () => fail(404, 'No Facebook here'),
  'POST auth/verifyemail': ({ b }) => userBy(b.email) ? 'LOGIN' : 'REGISTER',
  'POST auth/resetpassword': ({ b }) => { mail(userBy(b.email) || fail(404), 'password reset'); },
  'POST auth/resendconfirmation': ({ user }) => { user.isEmailConfirmed || mail(user, 'activation'); },
  'POST auth/newuserstarted': () => {},
  'POST auth/refreshuserdata': () => {},
  'GET onlinejoin/url': () => link('onlinejoin').url,
  'GET data/account': ({ user: { password, ...account } }) => account,
  'GET data/:name': ({ name, q }) => {
    const since = +q.get('since') || 0, cs = q.getAll('companyId');
    return (Object.hasOwn(D, name) ? D[name] : fail(404))
      .filter(x => x.updatedAt > since && (!cs.length || companyOf(x) == null || cs.includes(String(companyOf(x)))));
  },
  'POST account/notificationssettings': ({ b }) => touch(D.accountNotificationsSettings[0],
    { classRemindersEnabled: !!b.classRemindersEnabled, classReminderMinutesBefore: +b.classReminderMinutesBefore || 0 }),
  'GET account/privacysettings': () => db.privacySettings,
  'POST account/privacysettings': ({ b }) => { (db.privacySettings.find(s => s.id === b.id) || fail(404)).isEnabled = !!b.isEnabled; },
  'POST account/update': ({ b, user }) => { Object.assign(user, b.firstName && b.lastName ? { firstName: b.firstName, lastName: b.lastName } : fail(400)); },
  'POST account/photo': ({ b, user }) => { user.photoBytes = /name="photo"/.test(b.raw) ? b.raw.length : fail(400); },
  'POST account/remoteaccounts/discover': ({ b }) => { const co = need('companies', b.companyId).id, club = live('clubs', k => k.companyId == co);
    live('remoteAccounts', r => r.companyId === co) || add('remoteAccounts', { companyId: co, homeClubId: club && club.id, isActive: false }); },
  'POST account/remoteaccounts/:id/select': ({ id }) => { const ra = need('remoteAccounts', id);
    D.remoteAccounts.forEach(r => r.isActive !== (r === ra) && touch(r, { isActive: r === ra })); },
  'POST device/register': ({ b, user }) => { const registrationId = crypto.randomUUID();
    devices.set(registrationId, { user, pushToken: b.pushToken || fail(400) }); return { registrationId }; },
  'POST device/:id/update': ({ id, b }) => { (devices.get(id) || fail(404)).pushToken = b.pushToken; },
  'POST device/:id/unregister': ({ id }) => { devices.delete(id) || fail(404); },
  ...favourites('clubs/:id/favourite', 'favouriteClubs', 'clubId', 'clubs'),
  ...favourites('trainers/:id/favourite', 'favouriteTrainers', 'trainerId', 'trainers'),
  ...favourites('classes/types/:id/favourite', 'favouriteClassesTypes', 'classTypeId', 'classesTypes'),
  'GET checkin/qrcode': ({ q }) => ({ code: need('remoteAccounts', q.get('remoteAccountId')).id + '-' + rnd(8), expiresAt: iso(Date.now() + 6e4) }),
  'GET clubs/whoisin': () => D.clubs.map(({ id }) => ({ clubId: id, count: db.inClub.filter(v => v.clubId === id && Date.parse(v.since) <= Date.now()).length })),
  'POST classes/rating': ({ b }) => { const v = need('classesVisits', b.classesVisitId);
    if (!(b.rating >= 1 && b.rating <= 5) || live('classesRatings', r => r.classesVisitId === v.id)) fail(400);
    add('classesRatings', { classesVisitId: v.id, rating: b.rating }); },
  'POST classes/visits/:id/dismissrating': ({ id }) => set('classesVisits', id, { isRatingDismissed: true }),
  'POST classes/:id/booking': ({ id }) => { const k = need('classes', id);
    if (Date.parse(k.startDate) <= Date.now() || live('bookings', x => x.classId === k.id)) fail(409, 'Started or booked');
    return add('bookings', { classId: k.id }); },
  'DELETE classes/:id/booking/:bookingId': ({ id, bookingId }) => drop('bookings', x => x.id == bookingId && x.classId == id),
  'POST classes/:id/streaminglink': ({ id }) => link(`classes/${need('classes', id).id}/stream`),
  'POST activities/:id/delete': ({ id }) => { const a = need('timelineActivities', id);
    [a, ...D.timelineActivitiesStats.filter(s => s.activityId === a.id)].forEach(x => touch(x, { isDeleted: true })); },
  'POST integrations/configurations/:id': ({ id, b }) => set('activitiesConfigurations', id, { isEnabled: b.isEnabled === 'true' }),
  'POST integrations/:id/token': ({ id }) => ({ authorizationUrl: link(`auth/${need('trackingServices', id).id}?oauth_token=${rnd(8)}`).url }),
  'POST integrations/:id/connect/oauth1': ({ id, b }) => connect(id, b.oauthToken && b.oauthVerifier),
  'POST integrations/:id/connect/oauth2': ({ id, b }) => connect(id, b.code),
  'POST integrations/:id/disconnect': ({ id }) => drop('trackingServicesConnections', x => x.trackingServiceId == id),
  'POST challenges/:id/join': join('challenge'),
  'POST challenges/:id/drop': ({ id }) => drop('challengesJoins', x => x.challengeId == id),
  'POST competitions/:id/join': join('competition'),
  'POST competitions/:id/leave': ({ id }) => drop('competitionsJoins', x => x.competitionId == id),
  'POST goals/create': ({ b }) => { if (!b.type || !(b.targetValue > 0)) fail(400);
    D.goals.filter(g => !g.isEnded).forEach(g => touch(g, { isEnded: true })); // one current goal
    add('goals', { type: b.type, targetValue: b.targetValue, startDate: iso(Date.now()), endDate: b.endDate || null, isEnded: false }); },
  'POST goals/:id/end': ({ id }) => set('goals', id, { isEnded: true }),
  'POST referrals/generate': ({ user }) => ({ link: link(`join?ref=${user.id}-${rnd(4)}`).url }),
  // A payment stays unpaid until the test-only route pays it: that pays the charge or adds the product.
  'POST products/paymentlink': ({ b }) => {
    const pay = { reference: rnd(6), status: 'unpaid', remoteAccountId: need('remoteAccounts', b.remoteAccountId).id };
    if (b.productId != null) pay.productId = need('products', b.productId).id;
    else pay.chargeId = need('contractCharges', b.contractChargeId).isPaid ? fail(409, 'Already paid') : b.contractChargeId;
    payments.set(pay.reference, pay);
    return { ...link('pay/' + pay.reference), reference: pay.reference };
  },
  'GET products/payments/:ref': ({ ref }) => ({ reference: ref, status: (payments.get(ref) || fail(404)).status }),
  'POST test/payments/:ref/paid': ({ ref }) => {
    const pay = payments.get(ref) || fail(404);
    if (pay.status === 'unpaid' && pay.chargeId) set('contractCharges', pay.chargeId, { isPaid: true });
    if (pay.status === 'unpaid' && pay.productId) add('accountProducts', { productId: pay.productId, validTo: null });
    return { reference: ref, status: pay.status = 'paid' };
  },
  'POST products/discountedprices': ({ b }) => { const club = need('clubs', b.clubId).id, ids = b.productIds || [];
    return D.products.filter(pr => ids.includes(pr.id) && live('productsClubs', x => x.productId === pr.id && x.clubId === club))
      .map(pr => ({ productId: pr.id, price: Math.round(pr.price * 90) / 100, currency: pr.currency })); }, // members pay 10% less
  'POST home/personaltraininglink': ({ b }) => link(`clubs/${need('clubs', b.clubId).id}/personaltraining` +
    (b.trainerId == null ? '' : '?trainerId=' + need('trainers', b.trainerId).id)),
  'POST home/facilitybookinglink': clubLink('facilities'),
  'POST home/familybookinglink': clubLink('family'),
  'POST contracts/createlink': clubLink('contracts/new'),
  'GET contracts/:id/freezelink': ({ id, q }) => { const k = need('remoteAccountContracts', id);
    return String(k.remoteAccountId) === q.get('remoteAccountId') ? link(`contracts/${k.id}/freeze`) : fail(404); }
};

function match(method, path) {
  for (const key in routes) {
    const [m, pattern] = key.split(' '), pat = pattern.split('/'), parts = path.split('/'), p = {};
    if (m === method && pat.length === parts.length && pat.every((s, i) => s[0] === ':' ? (p[s.slice(1)] = parts[i]) : s === parts[i]))
      return [routes[key], p, OPEN.test(pattern)];
  }
  fail(404);
}
const parseBody = (type = '', raw) => type.includes('json') ? JSON.parse(raw || '{}') :
  type.includes('urlencoded') ? Object.fromEntries(new URLSearchParams(raw)) : { raw };

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', d => chunks.push(d)).on('end', () => {
    const u = new URL(req.url, base), path = u.pathname.replace(/^\/+|\/+$/g, '');
    let code = 200, out;
    try {
      const [handler, p, open] = match(req.method, path), user = tokens.get(req.headers.authorization);
      if (!open && !user) fail(401);
      out = handler({ ...p, q: u.searchParams, b: parseBody(req.headers['content-type'], Buffer.concat(chunks).toString()), user }) ?? {};
    } catch (e) {
      code = e.status || (e instanceof SyntaxError ? 400 : 500); // SyntaxError: a bad JSON body
      out = { error: e.message };
      if (code === 500) console.error(e);
    }
    res.writeHead(code, { 'Content-Type': 'application/json' }).end(JSON.stringify(out));
    console.log(`${new Date().toISOString()} ${req.method} /${path} ${code}`);
  });
});
server.listen(PORT, 'localhost', () => console.log(`Stand-in API on ${base = `http://localhost:${server.address().port}`}/`));
