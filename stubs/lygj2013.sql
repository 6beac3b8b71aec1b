-- Stand-in for the operator's SQL Server database lygj2013: the tables DbDaoImpl reads, for H2 in MODE=MSSQLServer.
-- Lines and stops match stubs/city.json. INIT runs this on every connection: CREATE IF NOT EXISTS + MERGE keep it
-- idempotent, and each run moves the bus positions in host to the last few minutes.
CREATE TABLE IF NOT EXISTS gj_ad(id INT PRIMARY KEY, imagePath VARCHAR(255), name VARCHAR(255), publisher VARCHAR(255),
	url VARCHAR(4000), xianlu_id INT, showtime INT);
-- xlh: line name as the app passes it; zm/zmf: stops of the two directions joined by "-"
CREATE TABLE IF NOT EXISTS gj_xianlu(id INT PRIMARY KEY, xlh VARCHAR(5), zm VARCHAR(1000), bz VARCHAR(400), time VARCHAR(30),
	sm VARCHAR(200), zmf VARCHAR(1000), bzf VARCHAR(400));
-- bs: stop code, line number + "-" + stop order; kh: card of the bus (sender)
CREATE TABLE IF NOT EXISTS station(bs VARCHAR(5) PRIMARY KEY, name VARCHAR(16));
CREATE TABLE IF NOT EXISTS sender(kh VARCHAR(6) PRIMARY KEY, cph VARCHAR(10));
-- time: yyyy/MM/dd HH:mm:ss, the form the app's window bounds take
CREATE TABLE IF NOT EXISTS host(id INT PRIMARY KEY, time VARCHAR(30), bs VARCHAR(5), kh VARCHAR(6), xlh VARCHAR(5));

MERGE INTO gj_ad KEY(id) VALUES
	(1, 'ad/ad1.png', '公交出行', '洛阳公交', 'ad/1.html', 0, 5),
	(2, 'ad/ad2.png', '1路沿线', '洛阳公交', 'ad/2.html', 1, 5),
	(3, 'ad/ad3.png', '11路沿线', '洛阳公交', 'ad/3.html', 3, 5);

MERGE INTO gj_xianlu KEY(id) VALUES
	(1, '1路', '火车站-西工小街-中州路口-上海市场-牡丹广场', '全程1元', '06:00-21:30', '无人售票',
		'牡丹广场-上海市场-中州路口-西工小街-火车站', '全程1元'),
	(2, '5路', '王城公园-王城广场-中州路口-解放路口-老城十字街-丽景门', '全程1元', '06:30-21:00', '无人售票',
		'丽景门-老城十字街-解放路口-中州路口-王城广场-王城公园', '全程1元'),
	(3, '11路', '火车站-道北路口-解放路口-洛阳桥-青年宫', '全程1元', '06:00-22:00', '空调车',
		'青年宫-洛阳桥-解放路口-道北路口-火车站', '全程1元'),
	(4, '26路', '王城公园-周王城广场-上海市场-牡丹广场-青年宫', '全程2元', '06:30-20:30', '空调车',
		'青年宫-牡丹广场-上海市场-周王城广场-王城公园', '全程2元');

MERGE INTO station KEY(bs) VALUES
	('1-01', '火车站'), ('1-02', '西工小街'), ('1-03', '中州路口'), ('1-04', '上海市场'), ('1-05', '牡丹广场'),
	('5-01', '王城公园'), ('5-02', '王城广场'), ('5-03', '中州路口'), ('5-04', '解放路口'), ('5-05', '老城十字街'),
	('5-06', '丽景门'),
	('11-01', '火车站'), ('11-02', '道北路口'), ('11-03', '解放路口'), ('11-04', '洛阳桥'), ('11-05', '青年宫'),
	('26-01', '王城公园'), ('26-02', '周王城广场'), ('26-03', '上海市场'), ('26-04', '牡丹广场'), ('26-05', '青年宫');

MERGE INTO sender KEY(kh) VALUES
	('100101', '豫C10101'), ('100102', '豫C10102'), ('100501', '豫C10501'), ('100502', '豫C10502'),
	('101101', '豫C11101'), ('101102', '豫C11102'), ('102601', '豫C12601'), ('102602', '豫C12602');

MERGE INTO host KEY(id) VALUES
	(1, FORMATDATETIME(DATEADD(MINUTE, -8, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '1-02', '100101', '1路'),
	(2, FORMATDATETIME(DATEADD(MINUTE, -7, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '1-04', '100102', '1路'),
	(3, FORMATDATETIME(DATEADD(MINUTE, -6, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '5-02', '100501', '5路'),
	(4, FORMATDATETIME(DATEADD(MINUTE, -5, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '5-05', '100502', '5路'),
	(5, FORMATDATETIME(DATEADD(MINUTE, -4, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '11-02', '101101', '11路'),
	(6, FORMATDATETIME(DATEADD(MINUTE, -3, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '11-04', '101102', '11路'),
	(7, FORMATDATETIME(DATEADD(MINUTE, -2, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '26-02', '102601', '26路'),
	(8, FORMATDATETIME(DATEADD(MINUTE, -1, LOCALTIMESTAMP), 'yyyy/MM/dd HH:mm:ss'), '26-04', '102602', '26路');
