#!/usr/bin/env python3
# Stand-in for the app's backend server (the api_url / web_root host): every endpoint of shared/api.md,
# on SQLite, Python 3 standard library only. Operator content (cities, shops, index pictures) comes from
# stubs/seed.json; stubs/uploads/ and stubs/appfiles/ hold its placeholder files. The SMS gateway and the
# GeTui push cloud are printed lines. Usage: python3 stubs/server.py [--port 8087] [--db FILE]
import argparse, email.parser, email.policy, json, math, mimetypes, os, re, sqlite3, tempfile, threading, time, traceback, uuid
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE = 10
SEP = '@#@'  # Sys_Config.message_sep
LOCK = threading.Lock()
CODES = {}  # mobile -> the last SMS code getYZM sent to it, for a password reset
SCHEMA = """
create table member(id integer primary key, mobile text unique, password text, nickname text, sex text default '',
 birthday text default '', xinzuo text default '', signature text default '', thumb text default '',
 shuoshuo_cover text default '', getui_id text default '', lat real default 0, lng real default 0, refresh_time int);
create table city(id integer primary key, cityName text, province text);
create table event(id integer primary key, type text, catename text, title text, sex text, cost text, starttime text,
 address text, brief text, uid int, lat real, lng real, city_id text, hits int default 0, created int);
create table baoming(id integer primary key, eid int, uid int, mobile text, created int);
create table ecomment(id integer primary key, eid int, uid int, content text, created int);
create table friend(uid int, fid int, primary key(uid, fid));
create table sysmsg(id integer primary key, uid int, from_uid int, type text, msg text, is_read int default 0, created int);
create table chat(id integer primary key, from_uid int, to_uid int, content text, is_read int default 0, created int);
create table say(id integer primary key, uid int, content text, created int);
create table saypic(id integer primary key, sayid int, image_url text, thumb_url text);
create table zan(sayid int, uid int, created int, primary key(sayid, uid));
create table saycomment(id integer primary key, sayid int, uid int, to_uid int, content text, created int);
create table shop(id integer primary key, catid text, fromcity text, username text, thumb text, address text, tel text,
 worktime text, content text, hits int default 0, lat real, lng real);
create table shoppic(id integer primary key, shopid int, image_url text);
create table shopactive(id integer primary key, shopid int, title text, datetime text, content text);
create table scomment(id integer primary key, shopid int, uid int, content text, created int);
create table indexpic(id integer primary key, thumb text, content text);
create table feedback(id integer primary key, content text, created int);
"""
CATES = ('hejiu', 'kafei', 'pincha', 'chifan')
# first-level GB2312 characters are ordered by pinyin: the code where each initial starts
GB_INITIALS = [(0xB0A1, 'A'), (0xB0C5, 'B'), (0xB2C1, 'C'), (0xB4EE, 'D'), (0xB6EA, 'E'), (0xB7A2, 'F'),
               (0xB8C1, 'G'), (0xB9FE, 'H'), (0xBBF7, 'J'), (0xBFA6, 'K'), (0xC0AC, 'L'), (0xC2E8, 'M'),
               (0xC4C3, 'N'), (0xC5B6, 'O'), (0xC5BE, 'P'), (0xC6DA, 'Q'), (0xC8BB, 'R'), (0xC8F6, 'S'),
               (0xCBFA, 'T'), (0xCDDA, 'W'), (0xCEF4, 'X'), (0xD1B9, 'Y'), (0xD4D1, 'Z'), (0xD7FA, None)]


class Fail(Exception):
    pass


def need(cond, tips):
    if not cond:
        raise Fail(tips)


def ok(tips='操作成功', **kw):
    return dict(success='YES', tips=tips, **kw)


def pinyin(name):
    c = (name or ' ')[0]
    if c.isascii():
        return c.upper() if c.isalpha() else '#'
    try:
        b = c.encode('gb2312')
    except UnicodeEncodeError:
        return '#'
    code, letter = b[0] * 256 + b[1], '#'
    for start, ini in GB_INITIALS:
        if code < start:
            break
        letter = ini or '#'
    return letter


def distance(lat1, lng1, lat2, lng2):
    if not (lat1 or lng1) or not (lat2 or lng2):
        return '未知'
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    m = 2 * 6371000 * math.asin(math.sqrt(a))
    return '%dm' % m if m < 1000 else '%.1fkm' % (m / 1000)


def ago(t):
    if not t:
        return ''
    s = int(time.time() - t)
    if s < 60:
        return '%d秒前' % max(s, 1)
    if s < 3600:
        return '%d分钟前' % (s // 60)
    if s < 86400:
        return '%d小时前' % (s // 3600)
    return time.strftime('%Y-%m-%d %H:%M', time.localtime(t))


def num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default


def page_of(f):
    return max(int(num(f.get('page'), 1)), 1)


class Api:
    """One request: the form f, a database connection and the root URL the client used."""

    def __init__(self, db, f, files, root):
        self.db, self.f, self.files, self.root = db, f, files, root

    def ex(self, sql, *a):
        return self.db.execute(sql, a)

    def q(self, sql, *a):
        return self.ex(sql, *a).fetchall()

    def one(self, sql, *a):
        return self.ex(sql, *a).fetchone()

    def ins(self, sql, *a):
        return self.ex(sql, *a).lastrowid

    def member(self, uid, tips='用户不存在'):
        m = self.one('select * from member where id=?', uid or None)
        need(m, tips)
        return m

    def login_user(self):
        return self.member(self.f.get('uid') or self.f.get('user_id'), '请先登录')

    def user(self, m):
        return m and dict(id=m['id'], nickname=m['nickname'], thumb=m['thumb'], sex=m['sex'], age=self.age(m),
                          xinzuo=m['xinzuo'])

    def user_of(self, uid):
        return self.user(self.one('select * from member where id=?', uid))

    @staticmethod
    def age(m):
        if not m['birthday']:
            return ''
        y, mo, d = map(int, m['birthday'].split('-'))
        t = date.today()
        return str(t.year - y - ((t.month, t.day) < (mo, d)))

    def profile(self, m):
        b = m['birthday'].split('-') if m['birthday'] else ['', '', '']
        return dict(self.user(m), mobile=m['mobile'], signature=m['signature'], shuoshuo_cover=m['shuoshuo_cover'],
                    birth_year=b[0], birth_month=b[1], birth_day=b[2], refresh_time=ago(m['refresh_time']))

    def here(self):
        return num(self.f.get('lat')), num(self.f.get('lng'))

    def absolute(self, html):
        return re.sub(r'(<img[^>]*\bsrc=["\'])(?!https?:)/?', lambda m: m.group(1) + self.root, html or '')

    def save_images(self, limit):
        """Stores each uploaded file under uploads/ with a _thumb copy; returns [(full, thumb)] paths."""
        out = []
        for name, data in self.files[:limit]:
            ext = os.path.splitext(name)[1].lower() or '.jpg'
            base = 'uploads/%s/%s' % (time.strftime('%Y%m'), uuid.uuid4().hex[:16])
            for path in (base + ext, base + '_thumb' + ext):
                full = os.path.join(FILES, path)
                os.makedirs(os.path.dirname(full), exist_ok=True)
                with open(full, 'wb') as fh:
                    fh.write(data)
            out.append((base + ext, base + '_thumb' + ext))
        return out

    def push(self, to_uid, title, content, from_uid):
        """The GeTui payload (Sys_Config.message_sep between title, content, from_uid, to_uid) goes to the log."""
        cid = self.member(to_uid)['getui_id'] or '-'
        print('PUSH to %s: %s' % (cid, SEP.join(map(str, (title, content, from_uid, to_uid)))), flush=True)

    def sysmsg(self, uid, from_uid, typ, msg):
        self.ins('insert into sysmsg(uid,from_uid,type,msg,created) values(?,?,?,?,?)', uid, from_uid, typ, msg,
                 int(time.time()))

    def is_friend(self, a, b):
        return bool(self.one('select 1 from friend where uid=? and fid=?', a, b))

    # ---------- mobile_active/ ----------
    def event_row(self, e, uid):
        lat, lng = self.here()
        bm = self.one('select count(*) from baoming where eid=?', e['id'])[0]
        pl = self.one('select count(*) from ecomment where eid=?', e['id'])[0]
        uid = int(num(uid))
        if uid == e['uid']:
            baoming = friend = '0'
        else:
            baoming = '1' if self.one('select 1 from baoming where eid=? and uid=?', e['id'], uid) else '2'
            friend = '1' if self.is_friend(uid, e['uid']) else '2'
        r = {k: e[k] for k in e.keys() if k not in ('lat', 'lng', 'created')}
        r.update(distance=distance(lat, lng, e['lat'], e['lng']), user=self.user_of(e['uid']), baoming_num=bm,
                 pinlun_num=pl, renqi=e['hits'] + bm + pl, baoming=baoming, ifFriend=friend, addtime=ago(e['created']))
        return r

    def mobile_active_getEventList(self):
        f, uid = self.f, self.f.get('user_id', '')
        lat, lng = self.here()
        if uid and (lat or lng):
            self.ex('update member set lat=?, lng=?, refresh_time=? where id=?', lat, lng, int(time.time()), uid)
        action, conds = f.get('action', ''), []
        if action in ('ipost', 'itakepart'):
            self.member(uid, '请先登录')
        if action == 'ipost':
            conds.append(('e.uid=?', uid))
        if action == 'itakepart':
            conds.append(('e.id in (select eid from baoming where uid=?)', uid))
        if not action and f.get('city_id'):
            conds.append(('e.city_id=?', f['city_id']))
        conds += [('e.%s=?' % k, f[k]) for k in ('catename', 'type') if f.get(k)]
        rows = self.q('select * from event e where %s order by e.id desc' % ' and '.join(['1'] + [c for c, _ in conds]),
                      *[v for _, v in conds])
        if action == 'nearevent':
            rows.sort(key=lambda e: math.hypot(e['lat'] - lat, e['lng'] - lng))
        start = (page_of(f) - 1) * PAGE
        return [self.event_row(e, uid) for e in rows[start:start + PAGE]]

    def mobile_active_login(self):
        m = self.one('select * from member where mobile=?', self.f.get('mobile', ''))
        need(m, '该账号不存在')
        need(m['password'] == self.f.get('password'), '密码错误')
        self.ex('update member set refresh_time=? where id=?', int(time.time()), m['id'])
        return self.profile(m)

    def mobile_active_register(self):
        f = self.f
        need(f.get('mobile') and f.get('nickname') and f.get('password'), '请填写手机号、昵称和密码')
        need(not self.one('select 1 from member where mobile=?', f['mobile']), '该手机号已注册')
        uid = self.ins('insert into member(mobile,password,nickname,refresh_time) values(?,?,?,?)', f['mobile'],
                       f['password'], f['nickname'], int(time.time()))
        return self.profile(self.member(uid))

    def event(self, eid):
        e = self.one('select * from event where id=?', eid or None)
        need(e, '该活动不存在')
        return e

    def mobile_active_getDetail(self):
        e = self.event(self.f.get('eid'))
        self.ex('update event set hits=hits+1 where id=?', e['id'])
        return self.event_row(self.event(e['id']), self.f.get('uid'))

    def comments(self, table, key, fid):
        total = self.one('select count(*) from %s where %s=?' % (table, key), fid)[0]
        rows = self.q('select * from %s where %s=? order by id desc limit ? offset ?' % (table, key), fid, PAGE,
                      (page_of(self.f) - 1) * PAGE)
        return [dict(id=c['id'], uid=c['uid'], content=c['content'], posttime=ago(c['created']),
                     user=self.user_of(c['uid']), comment_count=total) for c in rows]

    def mobile_active_getComment(self):
        return self.comments('ecomment', 'eid', self.event(self.f.get('eid'))['id'])

    def add_comment(self, table, key, fid, extra=''):
        u, content = self.login_user(), self.f.get('content', '').strip()
        need(content, '评论内容不能为空')
        cols, args = (',to_uid', [int(extra)]) if extra else ('', [])
        self.ins('insert into %s(%s,uid,content,created%s) values(?,?,?,?%s)' % (table, key, cols, ',?' * len(args)),
                 fid, u['id'], content, int(time.time()), *args)
        return ok('评论成功')

    def mobile_active_addComment(self):
        return self.add_comment('ecomment', 'eid', self.event(self.f.get('eid'))['id'])

    def mobile_active_baoming(self):
        u, e = self.login_user(), self.event(self.f.get('active_id'))
        need(u['id'] != e['uid'], '不能报名自己发布的活动')
        need(not self.one('select 1 from baoming where eid=? and uid=?', e['id'], u['id']), '你已经报名了')
        mobile = self.f.get('mobile') or u['mobile']
        self.ins('insert into baoming(eid,uid,mobile,created) values(?,?,?,?)', e['id'], u['id'], mobile,
                 int(time.time()))
        self.sysmsg(e['uid'], u['id'], '5', '%s报名了你的活动“%s”，手机号：%s' % (u['nickname'], e['title'], mobile))
        return ok('报名成功')

    def mobile_active_getEventBaoming(self):
        e = self.event(self.f.get('eid'))
        return [dict(id=b['uid'], uid=b['uid'], mobile=b['mobile'], posttime=ago(b['created']), user=self.user_of(b['uid']))
                for b in self.q('select * from baoming where eid=? order by id', e['id'])]

    def mobile_active_addEvent(self):
        f, u = self.f, self.login_user()
        need(f.get('type') in ('0', '1'), '请选择活动类型')
        need(f.get('catename') in CATES, '请选择活动类别')
        need(f.get('title', '').strip() and f.get('brief', '').strip(), '请填写标题和活动说明')
        lat, lng = self.here()
        eid = self.ins('insert into event(type,catename,title,sex,cost,starttime,address,brief,uid,lat,lng,city_id,'
                       'created) values(?,?,?,?,?,?,?,?,?,?,?,?,?)', f['type'], f['catename'], f['title'],
                       f.get('sex', '2'), f.get('cost', ''), f.get('starttime', ''), f.get('address', ''), f['brief'],
                       u['id'], lat, lng, f.get('city_id', ''), int(time.time()))
        return ok('发布成功', id=eid)

    def mobile_active_delEvent(self):
        e = self.event(self.f.get('eid'))
        for t in ('baoming', 'ecomment'):
            self.ex('delete from %s where eid=?' % t, e['id'])
        self.ex('delete from event where id=?', e['id'])
        return ok('活动已删除')

    def mobile_active_delBMEvent(self):
        cur = self.ex('delete from baoming where eid=? and uid=?', self.f.get('eid'), self.f.get('user_id'))
        need(cur.rowcount, '你没有报名该活动')
        return ok('已取消报名')

    def mobile_active_getCityIdByCityName(self):
        name = self.f.get('city', '').strip()
        prov = self.f.get('province', '').strip()
        short = lambda s: re.sub('(市|省|自治区)$', '', s or '')
        c = name and self.one('select * from city where cityName=?', short(name))
        tips = ''
        if not c:
            c = (self.one('select * from city where province=? order by id', short(prov))
                 or self.one('select * from city order by id'))
            tips = '暂未开通%s，已为你切换到%s' % (name or '当前城市', c['cityName'])
        return dict(id=c['id'], cityName=c['cityName'], province=c['province'], tips=tips)

    def mobile_active_getCityList(self):
        return [dict(c) for c in self.q('select * from city order by id')]

    def mobile_active_getIndexFourPics(self):
        return [dict(id=p['id'], thumb=p['thumb'], content=self.absolute(p['content']))
                for p in self.q('select * from indexpic order by id limit 4')]

    def mobile_active_yaoqing(self):
        u, to = self.member(self.f.get('from_id'), '请先登录'), self.member(self.f.get('to_id'))
        need(u['id'] != to['id'], '不能邀请自己')
        self.sysmsg(to['id'], u['id'], '1', '%s邀请你一起参加活动' % u['nickname'])
        return ok('邀请已发送')

    def mobile_active_feedback(self):
        need(self.f.get('content'), '反馈内容不能为空')
        self.ins('insert into feedback(content,created) values(?,?)', self.f['content'], int(time.time()))
        return ok('感谢你的反馈')

    def mobile_active_changePassword(self):
        f = self.f
        m = self.one('select * from member where mobile=?', f.get('mobile', ''))
        need(m, '该账号不存在')
        need('old_password' not in f or f['old_password'] == m['password'], '原密码错误')
        need('old_password' in f or m['mobile'] in CODES and CODES[m['mobile']] == f.get('checkcode'), '验证码错误')
        need(len(f.get('password', '')) >= 6, '密码至少6位')
        self.ex('update member set password=? where id=?', f['password'], m['id'])
        if 'old_password' not in f:
            del CODES[m['mobile']]
        return ok('密码修改成功')

    def mobile_active_getYZM(self):
        need(re.fullmatch(r'1\d{10}', self.f.get('mobile', '')), '手机号格式不正确')
        need(re.fullmatch(r'\d{4}', self.f.get('checkcode', '')), '验证码格式不正确')
        print('SMS to %s: %s' % (self.f['mobile'], self.f['checkcode']), flush=True)
        CODES[self.f['mobile']] = self.f['checkcode']
        return ok('验证码已发送')

    # ---------- member_api/ ----------
    def member_api_getMemberInfo(self):
        m = self.member(self.f.get('id'))
        r = self.profile(m)
        r['distance'] = distance(*self.here(), m['lat'], m['lng'])
        if self.f.get('showpiclist') == '1':
            r['piclist'] = [dict(p) for p in self.q('select p.image_url, p.thumb_url from saypic p join say s on '
                                                     's.id=p.sayid where s.uid=? order by p.id desc limit 3', m['id'])]
        return r

    def member_api_editMemberInfo(self):
        f, m = self.f, self.member(self.f.get('id'))
        for k in ('nickname', 'signature', 'xinzuo', 'sex', 'birthday'):
            if k not in f:
                continue
            v = f[k].strip()
            if k == 'nickname':
                need(v, '昵称不能为空')
            if k == 'sex':
                need(v in ('0', '1'), '性别不正确')
            if k == 'birthday':
                try:
                    v = '%d-%d-%d' % datetime.strptime(v, '%Y-%m-%d').timetuple()[:3]
                except ValueError:
                    raise Fail('生日格式不正确')
            self.ex('update member set %s=? where id=?' % k, v, m['id'])
        return self.profile(self.member(m['id']))

    def member_api_searchFriend(self):
        m = self.one('select * from member where mobile=?', self.f.get('mobile', '').strip())
        need(m, '用户不存在')
        return self.profile(m)

    def member_api_sendFriendmsg(self):
        u, to = self.member(self.f.get('from_uid'), '请先登录'), self.member(self.f.get('to_uid'))
        need(u['id'] != to['id'], '不能添加自己为好友')
        need(not self.is_friend(u['id'], to['id']), '你们已经是好友了')
        if not self.one("select 1 from sysmsg where uid=? and from_uid=? and type='2'", to['id'], u['id']):
            msg = '%s请求加你为好友' % u['nickname']
            self.sysmsg(to['id'], u['id'], '2', msg)
            self.push(to['id'], u['nickname'], msg, u['id'])
        return ok('添加好友请求已发出，请等待对方验证')

    def member_api_getFriends(self):
        u = self.member(self.f.get('user_id'))
        rows = [dict(pinyin=pinyin(m['nickname']), user=dict(self.user(m), signature=m['signature']))
                for m in self.q('select m.* from friend f join member m on m.id=f.fid where f.uid=?', u['id'])]
        return sorted(rows, key=lambda r: (r['pinyin'], r['user']['nickname']))

    def member_api_delFriend(self):
        u, o = self.f.get('user_id'), self.f.get('to_uid')
        need(self.is_friend(u, o), '对方不是你的好友')
        self.ex('delete from friend where (uid=? and fid=?) or (uid=? and fid=?)', u, o, o, u)
        return ok('好友已删除')

    def member_api_getNotRedSysMsgNum(self):
        u = self.f.get('user_id')
        n = self.one('select count(*) from chat where to_uid=? and is_read=0', u)[0]
        n2 = self.one('select count(*) from sysmsg where uid=? and is_read=0', u)[0]
        return dict(num=n, num2=n2, total_num=n + n2)

    def chat_rows(self, rows, me, friend):
        self.ex('update chat set is_read=1 where from_uid=? and to_uid=?', friend, me)
        if not rows:
            return None
        top, out = max(r['id'] for r in rows), []
        for r in rows:
            t, sender = time.localtime(r['created']), self.member(r['from_uid'])
            out.append(dict(id=r['id'], user_id=r['from_uid'], content=r['content'], time=time.strftime('%Y-%m-%d', t),
                            sendtime=time.strftime('%H:%M', t), portrait=sender['thumb'],
                            nickname=sender['nickname'], max_id=top))
        return out

    def member_api_msgDetail(self):
        me, fr = self.f.get('memberId'), self.f.get('friendId')
        rows = self.q('select * from chat where (from_uid=? and to_uid=?) or (from_uid=? and to_uid=?) order by id '
                      'desc limit ? offset ?', me, fr, fr, me, PAGE, (page_of(self.f) - 1) * PAGE)
        return self.chat_rows(rows[::-1], me, fr)

    def member_api_moreMsg(self):
        me, fr = self.f.get('memberId'), self.f.get('friendId')
        rows = self.q('select * from chat where from_uid=? and to_uid=? and id>? order by id', fr, me,
                      int(num(self.f.get('max_id'))))
        return self.chat_rows(rows, me, fr)

    def member_api_addMsg(self):
        u, to = self.member(self.f.get('memberId'), '请先登录'), self.member(self.f.get('friendId'))
        content = self.f.get('content', '')
        need(content, '聊天内容不能为空')
        mid = self.ins('insert into chat(from_uid,to_uid,content,created) values(?,?,?,?)', u['id'], to['id'], content,
                       int(time.time()))
        self.push(to['id'], u['nickname'], content, u['id'])
        return ok('发送成功', id=mid)

    def member_api_recentChat(self):
        me, seen, out = int(num(self.f.get('user_id'))), set(), []
        for r in self.q('select * from chat where from_uid=? or to_uid=? order by id desc', me, me):
            other = r['to_uid'] if r['from_uid'] == me else r['from_uid']
            if other in seen:
                continue
            seen.add(other)
            unread = self.one('select count(*) from chat where from_uid=? and to_uid=? and is_read=0', other, me)[0]
            out.append(dict(user=self.user_of(other), content=r['content'], not_read_num=unread,
                            send_time=time.strftime('%m-%d %H:%M', time.localtime(r['created']))))
        return out

    def member_api_getSysMsg(self):
        u = self.member(self.f.get('user_id'))
        rows = self.q('select * from sysmsg where uid=? order by id desc', u['id'])
        self.ex('update sysmsg set is_read=1 where uid=?', u['id'])
        return [dict(id=r['id'], type=r['type'], msg=r['msg'], posttime=ago(r['created']), from_uid=r['from_uid'])
                for r in rows]

    def member_api_agreeFriend(self):
        u = self.member(self.f.get('user_id'), '请先登录')
        r = self.one("select * from sysmsg where id=? and uid=? and type='2'", self.f.get('msg_id'), u['id'])
        need(r, '该好友请求不存在')
        o = self.member(r['from_uid'])
        self.ex('insert or ignore into friend values(?,?)', u['id'], o['id'])
        self.ex('insert or ignore into friend values(?,?)', o['id'], u['id'])
        self.ex("update sysmsg set type='4', msg=? where id=?", '你已通过%s的好友验证' % o['nickname'], r['id'])
        self.sysmsg(o['id'], u['id'], '4', '%s通过了你的好友验证' % u['nickname'])
        return ok('已添加为好友')

    def member_api_editPortrait(self):
        u = self.login_user()
        need(self.files, '请选择图片')
        thumb = self.save_images(1)[0][1]
        self.ex('update member set thumb=? where id=?', thumb, u['id'])
        return ok('头像已更新', thumb=thumb)

    def member_api_bindGeTuiId(self):
        u = self.member(self.f.get('user_id'))
        need(self.f.get('getui_id'), '缺少getui_id')
        self.ex('update member set getui_id=? where id=?', self.f['getui_id'], u['id'])
        return ok('绑定成功')

    # ---------- friendquan_api/ ----------
    def say(self):
        s = self.one('select * from say where id=?', self.f.get('sayid') or None)
        need(s, '该动态不存在')
        return s

    def friendquan_api_queryShuoshuo(self):
        u = self.member(self.f.get('uid'))
        ids = [u['id']]
        if self.f.get('myactive') != '1':
            ids += [r[0] for r in self.q('select fid from friend where uid=?', u['id'])]
        rows = self.q('select * from say where uid in (%s) order by id desc limit ? offset ?' % ','.join('?' * len(ids)),
                      *ids, PAGE, (page_of(self.f) - 1) * PAGE)
        out = []
        for s in rows:
            zans = self.q('select * from zan where sayid=? order by created desc', s['id'])
            mine = '1' if any(z['uid'] == u['id'] for z in zans) else '0'
            comments = []
            for c in self.q('select * from saycomment where sayid=? order by id', s['id']):
                d = dict(id=c['id'], uid=c['uid'], to_uid=c['to_uid'] or '', content=c['content'],
                         user=self.user_of(c['uid']))
                if c['to_uid']:
                    d['to_user'] = self.user_of(c['to_uid'])
                comments.append(d)
            out.append(dict(id=s['id'], uid=s['uid'], content=s['content'], addtime=ago(s['created']),
                            user=self.user_of(s['uid']),
                            images=[dict(p) for p in self.q('select image_url, thumb_url from saypic where sayid=? '
                                                            'order by id', s['id'])],
                            zanlist=[dict(uid=z['uid'], user=self.user_of(z['uid']), zanstatus=mine,
                                          zancount=len(zans)) for z in zans], commentlist=comments))
        return out

    def friendquan_api_operateZan(self):
        u, s = self.login_user(), self.say()
        if self.ex('delete from zan where sayid=? and uid=?', s['id'], u['id']).rowcount:
            return ok('已取消赞')
        self.ins('insert into zan values(?,?,?)', s['id'], u['id'], time.time())
        return ok('点赞成功')

    def friendquan_api_delShuoShuo(self):
        s = self.say()
        for t in ('saypic', 'zan', 'saycomment'):
            self.ex('delete from %s where sayid=?' % t, s['id'])
        self.ex('delete from say where id=?', s['id'])
        return ok('动态已删除')

    def friendquan_api_addComment(self):
        s, to = self.say(), self.f.get('to_uid', '')
        if to:
            self.member(to)
        return self.add_comment('saycomment', 'sayid', s['id'], to)

    def friendquan_api_getShuoShuoPics(self):
        return [dict(p) for p in self.q('select image_url, thumb_url from saypic where sayid=? order by id limit 9',
                                        self.say()['id'])]

    def friendquan_api_addShuoshuo(self):
        u = self.login_user()
        content = unquote_plus(self.f.get('content', '')).strip()
        need(content, '内容不能为空')
        sid = self.ins('insert into say(uid,content,created) values(?,?,?)', u['id'], content, int(time.time()))
        for full, thumb in self.save_images(9):
            self.ins('insert into saypic(sayid,image_url,thumb_url) values(?,?,?)', sid, full, thumb)
        return ok('发布成功', id=sid)

    def friendquan_api_editCover(self):
        u = self.login_user()
        need(self.files, '请选择图片')
        cover = self.save_images(1)[0][0]
        self.ex('update member set shuoshuo_cover=? where id=?', cover, u['id'])
        return ok('封面已更新', shuoshuo_cover=cover)

    # ---------- shop_api/ ----------
    def shop(self, sid):
        s = self.one('select * from shop where id=?', sid or None)
        need(s, '该商家不存在')
        return s

    def shop_api_getShopByList(self):
        conds = [(k, self.f[k]) for k in ('fromcity', 'catid') if self.f.get(k)]
        rows = self.q('select * from shop where %s order by id limit ? offset ?' % ' and '.join(['1'] + [
            k + '=?' for k, _ in conds]), *[v for _, v in conds], PAGE, (page_of(self.f) - 1) * PAGE)
        return [dict(id=s['id'], username=s['username'], address=s['address'], catid=s['catid'], tel=s['tel'],
                     thumb=self.root + s['thumb']) for s in rows]

    def shop_api_getShopDetail(self):
        s = self.shop(self.f.get('id'))
        self.ex('update shop set hits=hits+1 where id=?', s['id'])
        r = {k: s[k] for k in s.keys() if k not in ('lat', 'lng')}
        r.update(hits=s['hits'] + 1, distance=distance(*self.here(), s['lat'], s['lng']),
                 photolist=[dict(image_url=p[0]) for p in
                            self.q('select image_url from shoppic where shopid=? order by id limit 9', s['id'])])
        a = self.one('select * from shopactive where shopid=? order by id desc', s['id'])
        if a:
            r['active'] = dict(title=a['title'], datetime=a['datetime'], content=self.absolute(a['content']))
        return r

    def shop_api_getComment(self):
        return self.comments('scomment', 'shopid', self.shop(self.f.get('shopid'))['id'])

    def shop_api_addComment(self):
        return self.add_comment('scomment', 'shopid', self.shop(self.f.get('shopid'))['id'])


def open_db():
    db = sqlite3.connect(DB, timeout=30)
    db.row_factory = sqlite3.Row
    return db


def init_db():
    db = open_db()
    if not db.execute("select 1 from sqlite_master where name='member'").fetchone():
        db.executescript(SCHEMA)
        with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as fh:
            seed = json.load(fh)
        db.executemany('insert into city values(?,?,?)', seed['cities'])
        for p in seed['index_pics']:
            db.execute('insert into indexpic(thumb,content) values(?,?)', (p['thumb'], p['content']))
        for s in seed['shops']:
            sid = db.execute('insert into shop(catid,fromcity,username,thumb,address,tel,worktime,content,hits,lat,lng)'
                             ' values(?,?,?,?,?,?,?,?,?,?,?)', (s['catid'], s['fromcity'], s['username'], s['thumb'],
                             s['address'], s['tel'], s['worktime'], s['content'], s['hits'], s['lat'], s['lng'])).lastrowid
            db.executemany('insert into shoppic(shopid,image_url) values(?,?)', [(sid, p) for p in s['photos']])
            a = s['active']
            db.execute('insert into shopactive(shopid,title,datetime,content) values(?,?,?,?)',
                       (sid, a['title'], a['datetime'], a['content']))
        db.commit()
    db.close()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def root(self):
        return 'http://%s/' % (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith(('/uploads/', '/appfiles/')):
            return self.static(unquote(path.lstrip('/')))
        self.api(parse_qs(urlsplit(self.path).query, keep_blank_values=True), [])

    def static(self, rel):
        for base in (FILES, HERE):
            full = os.path.normpath(os.path.join(base, rel))
            if full.startswith(os.path.join(base, rel.split('/')[0]) + os.sep) and os.path.isfile(full):
                with open(full, 'rb') as fh:
                    data = fh.read()
                if full.endswith('.xml'):
                    data = data.replace(b'{web_root}', self.root().encode())
                return self.send(200, data, mimetypes.guess_type(full)[0] or 'application/octet-stream')
        self.send(404, b'not found', 'text/plain')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():  # uploadMulSubmit streams in chunks
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                if not n:
                    while self.rfile.readline().strip():
                        pass
                    break
                body += self.rfile.read(n)
                self.rfile.readline()
        ctype = self.headers.get('Content-Type', '')
        fields, files = {}, []
        if ctype.startswith('multipart/'):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in msg.iter_parts():
                name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True)
                if part.get_filename() is not None or re.fullmatch(r'file\d+', name or ''):
                    files.append((part.get_filename() or name, data))
                else:
                    fields[name] = [data.decode('utf-8')]
        else:
            fields = parse_qs(body.decode('utf-8'), keep_blank_values=True)
        self.api(fields, files)

    def api(self, fields, files):
        name = self.path.split('?')[0].strip('/').replace('/', '_')
        f = {k: v[0] for k, v in fields.items()}
        fn = getattr(Api, name, None) if re.fullmatch(r'(mobile_active|member_api|friendquan_api|shop_api)_\w+', name) else None
        if not fn:
            return self.send(404, json.dumps(dict(success='NO', tips='no such method')).encode())
        with LOCK:
            db = open_db()
            try:
                reply = fn(Api(db, f, files, self.root()))
                db.commit()
            except Fail as e:
                db.rollback()
                reply = dict(success='NO', tips=str(e))
            except Exception as e:
                db.rollback()
                traceback.print_exc()
                reply = dict(success='NO', tips='服务器错误：%s' % e)
            finally:
                db.close()
        self.send(200, json.dumps(reply).encode())

    def log_message(self, fmt, *args):
        print('%s %s' % (self.address_string(), fmt % args), flush=True)


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description='qhyb backend stand-in')
    ap.add_argument('--port', type=int, default=8087)
    ap.add_argument('--db', default=os.path.join(tempfile.gettempdir(), 'qhyb_server.db'))
    a = ap.parse_args()
    DB = os.path.abspath(a.db)
    FILES = DB + '_files'
    init_db()
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    server.daemon_threads = True
    print('qhyb stand-in serving on port %d, db %s' % (a.port, DB), flush=True)
    server.serve_forever()
