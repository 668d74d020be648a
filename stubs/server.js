// Stand-in for the gym's backend API, written from the app's calls (api/*.kt, data/*Types.kt).
// Run: node server.js [port]
'use strict';
const http = require('http'), fs = require('fs'), crypto = require('crypto');
const db = JSON.parse(fs.readFileSync(__dirname + '/data.json')), D = db.data;
const tokens = new Map(), payments = new Map();
const random = bytes => crypto.randomBytes(bytes).toString('hex');
const iso = time => new Date(time).toISOString().replace(/\.\d+/, '');
const port = +process.argv[2] || 8080, base = `http://localhost:${port}`;

// A seed item's id is its place in its list, from 1. Its dates are as of db.today: they move
// by whole days to today so classes stay ahead.
const shift = Math.floor((Date.now() - Date.parse(db.today)) / 864e5) * 864e5;
for (const list of Object.values(D)) list.forEach((item, index) => {
  Object.assign(item, { id: index + 1, updatedAt: 1 });
  for (const key in item)
    if (/^\d{4}-\d\d-\d\d/.test(item[key])) item[key] = iso(Date.parse(item[key]) + shift).slice(0, item[key].length);
});

// Store: a change stamps updatedAt, which the data getters compare with `since`.
const fail = status => { throw Object.assign(new Error(http.STATUS_CODES[status]), { status }); };
const items = list => D[list] ??= [];
const find = (list, test) => items(list).find(item => !item.isDeleted && test(item));
const touch = (item, change) => Object.assign(item, change, { updatedAt: Date.now() });
function add(list, item) {
  const added = { id: items(list).length + 1, ...item, updatedAt: Date.now() };
  D[list].push(added);
  return added;
}
const companyOf = item => item.companyId ?? D.clubs.find(club => club.id === item.clubId)?.companyId;
const link = path => ({ url: `${base}/web/${path}` });
const clubLink = page => ({ body }) => link(`clubs/${body.clubId}/${page}`);

// The generic action on the item whose `key` is the path id: change it, or else add it once (a game join
// with its tracking service).
const action = (list, key, change) => ({ id, body }) => {
  const item = find(list, item => item[key] == id);
  if (change) touch(item || fail(404), change(body));
  else if (!item) add(list, { [key]: +id, ...(body.trackingServiceId && { trackingServiceId: +body.trackingServiceId }) });
};
const deleted = () => ({ isDeleted: true });

const userBy = email => db.users.find(user => user.email === email);
function session(user) {
  const token = random(24);
  tokens.set(token, user);
  return { token, action: 'USER_LOGGED_IN', isEmailConfirmed: user.isEmailConfirmed };
}

// Routes: "METHOD path" -> handler({ ...path params, query, body, user }); undefined answers {}.
const OPEN = /^(auth\/(register|login|loginfb|verifyemail|resetpassword)|onlinejoin\/url)$/;
const routes = {
  'POST auth/register': ({ body }) => {
    let user = userBy(body.email);
    if (user && user.password !== body.password) fail(409);
    if (!user) db.users.push(user = { id: db.users.length + 1, ...body, isEmailConfirmed: false });
    return session(user);
  },
  'POST auth/login': ({ body }) => {
    const user = userBy(body.email) || fail(404);
    return user.password === body.password ? session(user) : fail(401);
  },
  'POST auth/loginfb': () => fail(404),
  'POST auth/verifyemail': ({ body }) => userBy(body.email) ? 'LOGIN' : 'REGISTER',
  'POST auth/resetpassword': () => {},
  'POST auth/resendconfirmation': () => {},
  'POST auth/newuserstarted': () => {},
  'POST auth/refreshuserdata': () => {},
  'GET onlinejoin/url': () => link('onlinejoin').url,
  'GET data/account': ({ user: { password, ...account } }) => account,
  'GET data/:name': ({ name, query }) => {
    const since = +query.get('since'), companies = query.getAll('companyId');
    return items(name).filter(item => item.updatedAt > since &&
      (!companies.length || companyOf(item) == null || companies.includes(String(companyOf(item)))));
  },
  'POST account/notificationssettings': ({ body }) => { touch(D.accountNotificationsSettings[0], body); },
  'GET account/privacysettings': () => D.privacySettings,
  'POST account/privacysettings': ({ body }) => { touch(find('privacySettings', setting => setting.id === body.id), body); },
  'POST account/update': ({ body, user }) => { Object.assign(user, body); },
  'POST account/photo': ({ body, user }) => { user.photoBytes = body.raw.length; },
  'POST account/remoteaccounts/discover': ({ body }) => {
    find('remoteAccounts', account => account.companyId == body.companyId) ||
      add('remoteAccounts', { companyId: body.companyId, isActive: false });
  },
  'POST account/remoteaccounts/:id/select': ({ id }) => {
    D.remoteAccounts.forEach(account => touch(account, { isActive: account.id == id }));
  },
  'POST device/register': ({ body }) => ({ registrationId: String(add('devices', { pushToken: body.pushToken }).id) }),
  'POST device/:id/update': action('devices', 'id', body => ({ pushToken: body.pushToken })),
  'POST device/:id/unregister': action('devices', 'id', deleted),
  'POST clubs/:id/favourite': action('favouriteClubs', 'clubId'),
  'DELETE clubs/:id/favourite': action('favouriteClubs', 'clubId', deleted),
  'POST trainers/:id/favourite': action('favouriteTrainers', 'trainerId'),
  'DELETE trainers/:id/favourite': action('favouriteTrainers', 'trainerId', deleted),
  'POST classes/types/:id/favourite': action('favouriteClassesTypes', 'classTypeId'),
  'DELETE classes/types/:id/favourite': action('favouriteClassesTypes', 'classTypeId', deleted),
  'GET checkin/qrcode': ({ query }) => ({ code: query.get('remoteAccountId') + '-' + random(8), expiresAt: iso(Date.now() + 6e4) }),
  'GET clubs/whoisin': () => D.clubs.map(club => ({ clubId: club.id, count: db.inClub.filter(id => id === club.id).length })),
  'POST classes/rating': ({ body }) => { add('classesRatings', body); },
  'POST classes/visits/:id/dismissrating': action('classesVisits', 'id', () => ({ isRatingDismissed: true })),
  'POST classes/:id/booking': ({ id }) => find('bookings', booking => booking.classId == id) || add('bookings', { classId: +id }),
  'DELETE classes/:classId/booking/:id': action('bookings', 'id', deleted),
  'POST classes/:id/streaminglink': ({ id }) => link(`classes/${id}/stream`),
  'POST activities/:id/delete': action('timelineActivities', 'id', deleted),
  'POST integrations/configurations/:id': action('activitiesConfigurations', 'id', body => ({ isEnabled: body.isEnabled === 'true' })),
  'POST integrations/:id/token': ({ id }) => ({ authorizationUrl: link(`auth/${id}?oauth_token=${random(8)}`).url }),
  'POST integrations/:id/connect/oauth1': action('trackingServicesConnections', 'trackingServiceId'),
  'POST integrations/:id/connect/oauth2': action('trackingServicesConnections', 'trackingServiceId'),
  'POST integrations/:id/disconnect': action('trackingServicesConnections', 'trackingServiceId', deleted),
  'POST challenges/:id/join': action('challengesJoins', 'challengeId'),
  'POST challenges/:id/drop': action('challengesJoins', 'challengeId', deleted),
  'POST competitions/:id/join': action('competitionsJoins', 'competitionId'),
  'POST competitions/:id/leave': action('competitionsJoins', 'competitionId', deleted),
  'POST goals/create': ({ body }) => {
    D.goals.forEach(goal => goal.isEnded || touch(goal, { isEnded: true }));
    add('goals', { type: body.type, targetValue: body.targetValue, startDate: iso(Date.now()), endDate: body.endDate });
  },
  'POST goals/:id/end': action('goals', 'id', () => ({ isEnded: true })),
  'POST referrals/generate': ({ user }) => ({ link: link(`join?ref=${user.id}-${random(4)}`).url }),
  // Only the test-only route pays a payment: it pays the charge or adds the product.
  'POST products/paymentlink': ({ body }) => {
    const reference = random(6);
    payments.set(reference, { status: 'unpaid', productId: body.productId, chargeId: body.contractChargeId });
    return { ...link('pay/' + reference), reference };
  },
  'GET products/payments/:reference': ({ reference }) => ({ reference, status: (payments.get(reference) || fail(404)).status }),
  'POST test/payments/:reference/paid': ({ reference }) => {
    const payment = payments.get(reference) || fail(404);
    if (payment.chargeId) touch(find('contractCharges', charge => charge.id === payment.chargeId), { isPaid: true });
    if (payment.productId) add('accountProducts', { productId: payment.productId, validTo: null });
    return { reference, status: payment.status = 'paid' };
  },
  'POST products/discountedprices': ({ body }) => D.products.filter(product => body.productIds.includes(product.id))
    .map(product => ({ productId: product.id, price: Math.round(product.price * 90) / 100, currency: product.currency })),
  'POST home/personaltraininglink': clubLink('personaltraining'),
  'POST home/facilitybookinglink': clubLink('facilities'),
  'POST home/familybookinglink': clubLink('family'),
  'POST contracts/createlink': clubLink('contracts/new'),
  'GET contracts/freezelink': ({ query }) => find('remoteAccountContracts', contract => contract.id == query.get('contractId') &&
    contract.remoteAccountId == query.get('remoteAccountId')) ? link(`contracts/${query.get('contractId')}/freeze`) : fail(404)
};

function match(method, path) {
  for (const key in routes) {
    const [routeMethod, pattern] = key.split(' ');
    const found = routeMethod === method && path.match('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$');
    if (found) return [routes[key], { ...found.groups }, OPEN.test(pattern)];
  }
  fail(404);
}
const parseBody = (type = '', raw) => type.includes('json') ? JSON.parse(raw) :
  type.includes('urlencoded') ? Object.fromEntries(new URLSearchParams(raw)) : { raw };

const server = http.createServer((request, response) => {
  let raw = '';
  request.on('data', chunk => raw += chunk).on('end', () => {
    const url = new URL(request.url, base), path = url.pathname.slice(1);
    let code = 200, out;
    try {
      const [handler, params, open] = match(request.method, path), user = tokens.get(request.headers.authorization);
      if (!open && !user) fail(401);
      out = handler({ ...params, query: url.searchParams, body: parseBody(request.headers['content-type'], raw), user }) ?? {};
    } catch (error) {
      code = error.status || 500;
      out = { error: error.message };
    }
    response.writeHead(code, { 'Content-Type': 'application/json' }).end(JSON.stringify(out));
    console.log(`${request.method} /${path} ${code}`);
  });
});
server.listen(port, 'localhost', () => console.log(`Stand-in API on ${base}/`));
