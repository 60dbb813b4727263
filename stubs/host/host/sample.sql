-- Stand-in for a phone's WhatsApp message store (its backup is built from this by host.WhatsApp).
-- ?1 is today's local midnight in ms; day n is n days before today.
CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT, key_from_me INTEGER, status INTEGER, data TEXT, timestamp INTEGER, media_wa_type TEXT, media_name TEXT, remote_resource TEXT, thumb_image TEXT);
CREATE TABLE chat_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT, subject TEXT);
INSERT INTO chat_list (key_remote_jid, subject) VALUES
 ('31610000100-1@g.us', 'Family'), ('31610000100-2@g.us', 'Football'), ('31610000100-3@g.us', 'Work'),
 ('31610000100-4@g.us', 'Book club'), ('31610000100-5@g.us', 'Neighbours'), ('31610000100-6@g.us', 'Holiday');
-- One message on every day n from first to last with n % every = 0, at the given hour.
WITH RECURSIVE d(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM d WHERE n < 400),
plan(jid, me, member, hour, every, first, last, text) AS (VALUES
 ('31610000001@s.whatsapp.net', 0, NULL, 20, 1, 1, 400, 'Good night, sleep well'),
 ('31610000001@s.whatsapp.net', 1, NULL, 21, 2, 1, 400, 'Night night'),
 ('31610000002@s.whatsapp.net', 0, NULL, 12, 3, 1, 300, 'Lunch today?'),
 ('31610000002@s.whatsapp.net', 1, NULL, 12, 3, 1, 300, 'Sure, at noon'),
 ('31610000003@s.whatsapp.net', 0, NULL, 8, 5, 1, 200, 'Good morning'),
 ('31610000003@s.whatsapp.net', 1, NULL, 9, 5, 1, 200, 'Morning!'),
 ('31610000005@s.whatsapp.net', 0, NULL, 18, 7, 1, 350, 'On my way home'),
 ('31610000006@s.whatsapp.net', 0, NULL, 19, 10, 1, 300, 'Call me back'),
 ('31610000007@s.whatsapp.net', 0, NULL, 15, 2, 1, 20, 'Is the bike still for sale?'),
 ('31610000008@s.whatsapp.net', 0, NULL, 10, 1, 1, 5, 'See you on Friday'),
 ('31610000004@s.whatsapp.net', 0, NULL, 17, 6, 200, 260, 'Long time no see'),
 ('31610000100-1@g.us', 0, '31610000001@s.whatsapp.net', 19, 2, 1, 100, 'Dinner on Sunday'),
 ('31610000100-1@g.us', 0, '31610000002@s.whatsapp.net', 19, 3, 1, 100, 'I will bring dessert'),
 ('31610000100-1@g.us', 0, '31610000004@s.whatsapp.net', 19, 5, 1, 100, 'Count me in'),
 ('31610000100-1@g.us', 1, NULL, 20, 4, 1, 100, 'Great'),
 ('31610000100-2@g.us', 0, '31610000002@s.whatsapp.net', 16, 7, 1, 300, 'Training tonight'),
 ('31610000100-2@g.us', 0, '31610000003@s.whatsapp.net', 16, 14, 1, 300, 'I am in'),
 ('31610000100-2@g.us', 0, '31610000007@s.whatsapp.net', 17, 21, 1, 300, 'Who has the ball?'),
 ('31610000100-3@g.us', 0, '31610000003@s.whatsapp.net', 9, 4, 1, 120, 'Meeting moved to ten'),
 ('31610000100-3@g.us', 0, '31610000008@s.whatsapp.net', 9, 8, 1, 120, 'Thanks'),
 ('31610000100-3@g.us', 0, '31610000005@s.whatsapp.net', 10, 12, 1, 120, 'Report is done'),
 ('31610000100-4@g.us', 0, '31610000001@s.whatsapp.net', 21, 30, 1, 360, 'Next book?'),
 ('31610000100-4@g.us', 0, '31610000008@s.whatsapp.net', 21, 45, 1, 360, 'Loved it'),
 ('31610000100-5@g.us', 0, '31610000004@s.whatsapp.net', 11, 25, 1, 250, 'Street party'),
 ('31610000100-5@g.us', 0, '31610000007@s.whatsapp.net', 11, 50, 1, 250, 'Lost cat'),
 ('31610000100-6@g.us', 0, '31610000001@s.whatsapp.net', 13, 9, 1, 90, 'Tickets booked'),
 ('31610000100-6@g.us', 0, '31610000006@s.whatsapp.net', 13, 18, 1, 90, 'Packing list'),
 ('31610000100-6@g.us', 1, NULL, 14, 15, 1, 90, 'Cannot wait'))
INSERT INTO messages (key_remote_jid, key_from_me, status, data, timestamp, remote_resource)
SELECT jid, me, 0, text, ?1 - n * 86400000 + hour * 3600000, member FROM d, plan
WHERE n BETWEEN first AND last AND n % every = 0;
-- Group notices (status 6) are not messages.
INSERT INTO messages (key_remote_jid, key_from_me, status, data, timestamp, remote_resource)
SELECT key_remote_jid, 0, 6, NULL, ?1 - 380 * 86400000, NULL FROM chat_list;
-- Media: image, audio and video.
INSERT INTO messages (key_remote_jid, key_from_me, status, data, timestamp, media_wa_type, media_name, remote_resource, thumb_image) VALUES
 ('31610000001@s.whatsapp.net', 0, 0, NULL, ?1 - 3 * 86400000 + 11 * 3600000, '1', 'IMG-0001.jpg', NULL, 'thumb1'),
 ('31610000002@s.whatsapp.net', 1, 13, NULL, ?1 - 4 * 86400000 + 11 * 3600000, '2', 'AUD-0001.opus', NULL, NULL),
 ('31610000100-2@g.us', 0, 0, NULL, ?1 - 5 * 86400000 + 11 * 3600000, '3', 'VID-0001.mp4', '31610000003@s.whatsapp.net', 'thumb3');
